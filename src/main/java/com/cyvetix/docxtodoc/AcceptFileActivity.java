/*
 * Takes files shared into the app, works out each file's extension and MIME type, asks the user
 * which conversion to run, and queues the files for upload. onCreate starts in-app billing and
 * restores the stored upload queues. It turns away a non-subscriber whose earlier file is still in
 * process, and otherwise checks the read-storage permission and calls getMultipleUris. That method
 * builds FileItems through acceptFileOnActivityResult, enforces the count and same-type rules, and
 * passes the extension to showConvertDialog, which picks a dialog from the extension and the
 * stored purchase flags. Each dialog choice stamps a conversion type on every item and calls
 * startFileUpload, which records the items, starts UploadFileService, opens MainActivity and
 * finishes; a successful lifetime purchase also ends in startFileUpload.
 */
package com.cyvetix.docxtodoc;

import android.Manifest;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;

import io.fabric.sdk.android.Fabric;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.UUID;

public class AcceptFileActivity extends AppCompatActivity {

    private static final String TAG = "ConversionApp";

    /**
     * Working value that acceptFileOnActivityResult rewrites for every Uri it resolves. After a
     * multi-file share it holds only the last file's extension, so the per-file values live on
     * each FileItem.
     */
    private String mInputExtension;
    /**
     * Display name of the file being resolved. acceptFileOnActivityResult uses it at its end to
     * add a missing extension to the stored filename.
     */
    private String mFileDisplayName;
    /**
     * Copy of the launching intent, kept so onRequestPermissionsResult can resume with
     * getMultipleUris after the permission prompt.
     */
    private Intent mIntent;
    /**
     * Working MIME type for the Uri being resolved. It stays null until the content resolver or
     * MimeTypeMap supplies one, and becomes "mismatch" when no table entry fits.
     */
    private String mMimeType;
    /**
     * Loaded from storage in onCreate for non-subscribers only. For subscribers it keeps its
     * default false, which turns off the one-conversion-at-a-time check.
     */
    private boolean mFileInProcess;
    /**
     * Paired with mFileInProcess: a stored cancelled flag lets a non-subscriber start a new
     * conversion even while a file is still marked in process.
     */
    private boolean mCancelled;
    private PersistantStorage mPersistantStorage;
    /**
     * Shared by all conversion dialogs. Each dialog resets it to false when shown and sets it true
     * when an option is picked, so the dialog's dismiss listener finishes the activity only when
     * the user closed it without choosing.
     */
    private boolean mConversionSelected = false;
    /**
     * Items for the current share, built by getMultipleUris. The dialogs write the conversion type
     * onto them, and startFileUpload copies them into ConversionDataCenter and storage. It is null
     * until getMultipleUris runs, which startFileUpload checks before using it.
     */
    private ArrayList<FileItem> mFileItemsForUpload;

    /**
     * Kept in a field so the option click listeners created inside showFreeConversionsDialog can
     * dismiss the dialog.
     */
    private AlertDialog mAlertDialogConversionsInfo;

    /**
     * Request code for the lifetime purchase flow; onActivityResult gives mHelper the first chance
     * to claim results that carry it.
     */
    private static final int REQUEST_PURCHASE_FAST_CONVERSIONS = 202;

    /**
     * Request code matched in onRequestPermissionsResult; only READ_EXTERNAL_STORAGE is requested
     * with it.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE = 201;

    /**
     * Billing helper created in onCreate. Its setup is asynchronous, so showFreeConversionsDialog
     * checks mSetupDone before launching a purchase.
     */
    private IabHelper mHelper;
    /**
     * Holds the lifetime and business extension SKUs. It is passed to every inventory query so
     * that prices and ownership for both come back together.
     */
    private ArrayList<String> mAdditionalSkuList;
    /**
     * Held as a field so showFreeConversionsDialog can restart billing setup with the same
     * callback when setup has not finished.
     */
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener;
    /**
     * Subscription flag loaded once in onCreate; getMultipleUris reads the stored value again
     * instead of this field.
     */
    private boolean mSubscribed;

    /**
     * Inventory callback run after billing setup. Before looking at the result, it copies the
     * display prices of both SKUs into ConversionDataCenter, swallowing any lookup error so that a
     * missing SKU just leaves prices unset. A failed query shows a toast and leaves the stored
     * purchase flags untouched. A successful query rewrites both ownership flags, true or false,
     * so storage follows the store's current inventory.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                // Prices are stored in order, so if the business extension details are missing,
                // the lifetime price is still set before the exception is caught.
                if (inventory != null) {
                    try {
                        SkuDetails fastConversions = inventory.getSkuDetails("com.cyvetix.docxtodoc.lifetime");
                        SkuDetails allConversions = inventory.getSkuDetails("com.cyvetix.docxtodoc.businessextension");

                        ConversionDataCenter.get(AcceptFileActivity.this).setFastConversionPrice(fastConversions.getPrice());
                        ConversionDataCenter.get(AcceptFileActivity.this).setAllConversionsPrice(allConversions.getPrice());
                    } catch (Exception e) {

                    }
                }

            // The failure toast is posted through a Handler on the main looper so that it is shown
            // on the UI thread, whichever thread delivers this callback.
            if (result.isFailure()) {
                // handle error
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.restore_purchase_fail), Toast.LENGTH_LONG).show();
                    }
                });

                return;
            }
            else {
                // does the user have the premium upgrade?
                if (inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime")) {
                    // Writing false as well as true means a purchase no longer present in the
                    // inventory clears a flag stored in an earlier session.
                    mPersistantStorage.storeFastConversionsPurchase(true);
                } else {
                    mPersistantStorage.storeFastConversionsPurchase(false);
                }

                if (inventory.hasPurchase("com.cyvetix.docxtodoc.businessextension")) {
                    mPersistantStorage.storeAllConversionsPurchase(true);
                } else {
                    mPersistantStorage.storeAllConversionsPurchase(false);
                }

            }

        }
    };

    /**
     * Handles the end of the lifetime purchase flow launched from the free dialog. A success for
     * that SKU stores the purchase, shows a toast, starts the upload and logs an analytics
     * purchase. A failure with response code 7 re-queries the inventory and takes the same path if
     * the lifetime SKU turns out to be owned. Every other outcome clears the upload list held in
     * ConversionDataCenter.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {

                // Only this response code gets a second look; the nested query asks for details of
                // both SKUs again but checks just the lifetime one.
                if (result.getResponse() == 7) {
                    try {
                        mHelper.queryInventoryAsync(true, mAdditionalSkuList, new IabHelper.QueryInventoryFinishedListener() {
                            public void onQueryInventoryFinished(IabResult inventoryResult, Inventory inventory) {
                                // Each part is checked because the callback can carry a failed
                                // result or a null inventory; any of those cases lands in the else
                                // branch.
                                if (inventoryResult != null && inventoryResult.isSuccess() && inventory != null
                                        && inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime")) {
                                    // Same three steps as the direct success branch below, except
                                    // that no analytics purchase is logged on this path.
                                    Toast.makeText(AcceptFileActivity.this, Utils.getPurchaseToastTextFromSKU("com.cyvetix.docxtodoc.lifetime",AcceptFileActivity.this), Toast.LENGTH_LONG).show();
                                    itemPurchased("com.cyvetix.docxtodoc.lifetime");
                                    startFileUpload();
                                } else {
                                    ConversionDataCenter.get(AcceptFileActivity.this).setUploadFileItems(null);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // An exception while starting the re-query is treated like a purchase that
                        // did not happen: the pending upload list is cleared.
                        ConversionDataCenter.get(AcceptFileActivity.this).setUploadFileItems(null);
                    }

                } else {
                    ConversionDataCenter.get(AcceptFileActivity.this).setUploadFileItems(null);

                }


            } else if (purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime")) {

                Toast.makeText(AcceptFileActivity.this, Utils.getPurchaseToastTextFromSKU("com.cyvetix.docxtodoc.lifetime",AcceptFileActivity.this), Toast.LENGTH_LONG).show();
                itemPurchased("com.cyvetix.docxtodoc.lifetime");
                startFileUpload();


                // The logged price and currency are fixed values, not the localized price read
                // from SkuDetails in the inventory callback.
                Answers.getInstance().logPurchase(new PurchaseEvent()

                        .putItemPrice(BigDecimal.valueOf(4.99))
                        .putCurrency(Currency.getInstance("USD"))
                        .putItemName("Immediate conversions")
                        .putSuccess(true));

            } else {

                // A successful purchase of any other SKU is handled like a failure here: the
                // pending upload list is cleared and no upload starts.
                ConversionDataCenter.get(AcceptFileActivity.this).setUploadFileItems(null);

            }

        }
    };

    /**
     * Persists ownership for the lifetime SKU only; any other SKU string is ignored.
     * showConvertDialog later reads this flag through areFastConversionsPurchased.
     */
    public void itemPurchased(String sku) {

        if (sku.equals("com.cyvetix.docxtodoc.lifetime")) {
            mPersistantStorage.storeFastConversionsPurchase(true);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results are offered to mHelper first so that the purchase flow reaches
        // mPurchaseFinishedListener; results it does not claim go to the default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("AcceptFileActivity onCreate()");
        setContentView(R.layout.activity_accept_file);

        //Here we can check if the intent received from ShareVia contains Multiple or Single URI content
        //based on that we can process the Uri/s.

         mHelper = new IabHelper(getApplicationContext(),
                 "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // The SKU list is filled before startSetup because the setup callback queries the
        // inventory with it.
        mAdditionalSkuList = new ArrayList<>();
        mAdditionalSkuList.add("com.cyvetix.docxtodoc.lifetime");
        mAdditionalSkuList.add("com.cyvetix.docxtodoc.businessextension");

        mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // When setup fails nothing is queried, so the purchase flags keep whatever earlier
                // sessions stored.
                if (!result.isSuccess()) {
                    // Problem setting up in-app billing
                    return;
                } else {
                    // Any exception while starting the query is shown as a service-unavailable
                    // toast; prices and flags are then not refreshed.
                    try {
                        mHelper.queryInventoryAsync(true, mAdditionalSkuList,
                                mGotInventoryListener);
                    } catch (Exception e) {
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }

            }
        };

        // Setup completes asynchronously and onCreate carries on at once. The purchase flags read
        // by later steps may therefore still be the stored ones until mGotInventoryListener
        // rewrites them.
        mHelper.startSetup(mOnIabSetupFinishedListener);

        mPersistantStorage = new PersistantStorage(this);
        mSubscribed = mPersistantStorage.loadSubscribed();

        // The stored uploading and processing queues are loaded into the shared
        // ConversionDataCenter first, so startFileUpload appends new items to them instead of
        // replacing them.
        ConversionDataCenter.get(this).setFileItemsUploading(mPersistantStorage.loadFileItemsUploading());
        ConversionDataCenter.get(this).setFileItemsInProcess(mPersistantStorage.loadFileItemsProcessing());

        mIntent = new Intent(getIntent());

        // Subscribers skip loading these flags, which leaves both false, so the check below cannot
        // turn them away.
        if (!mSubscribed) {
            mCancelled = mPersistantStorage.loadFileCanceled();
            mFileInProcess = mPersistantStorage.loadFileInProcess();
        }


        // Example: a non-subscriber whose last file is stored as in process and not cancelled gets
        // the toast and is sent to MainActivity in a fresh task. The shared files are dropped
        // without being read.
        if (!mSubscribed && mFileInProcess && !mCancelled) {

            Toast.makeText(AcceptFileActivity.this, getString(R.string.one_conversion_at_a_time), Toast.LENGTH_LONG).show();

            Intent intent = new Intent(AcceptFileActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {


            // From API 23 the read permission is granted at run time and may need a prompt. On
            // older versions it comes with installation, so the Uris are read at once.
            if (Build.VERSION.SDK_INT >= 23) {

                int hasReadExternalStoragePermission = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE);
                if (hasReadExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    getMultipleUris(mIntent);
                } else {

                    // The answer arrives in onRequestPermissionsResult, which resumes with
                    // mIntent; until then no dialog is shown.
                    ActivityCompat.requestPermissions(this, new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE);
                }
            } else {
                getMultipleUris(mIntent);
            }



        }
    }

    /**
     * Resumes intake once the user answers the read-permission prompt; other request codes are
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults array, which occurs when the request is interrupted, is
                // handled like a denial: a toast appears and the activity closes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getMultipleUris(mIntent);

                } else {

                    Toast.makeText(AcceptFileActivity.this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                    finish();

                }
                return;
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();


    }

    /**
     * Turns the share intent into FileItems and routes them to a dialog. Several shared files come
     * through ClipData and a single one through getData; Uris that acceptFileOnActivityResult
     * rejects are left out. The batch is then checked: more than 100 items closes the activity,
     * and so do mixed extensions. An empty batch, or a first item without an extension, gives the
     * wrong-input toast. Only a batch that passes every check reaches showConvertDialog.
     */
    public void getMultipleUris(Intent intent) {
        // A new list is made on every call, so running again after the permission callback does
        // not duplicate items.
        mFileItemsForUpload = new ArrayList<>();


        //Initialize a file item list
        //Get the intent content
        //Check if its a Multiple content or Single content
        //If multiple content get all URIs from ClipData object
        //add all uris in a file item list

        if (intent != null) {

            ClipData clipData = intent.getClipData();

            if (clipData != null) {
                // Example: a non-subscriber shares three files. Only index 0 is resolved before
                // the loop breaks, and if that file is rejected the list stays empty and the
                // wrong-input toast follows.
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri uri = item.getUri();

                    FileItem fileItem = acceptFileOnActivityResult(uri);
                    if (fileItem != null) {
                        mFileItemsForUpload.add(fileItem);

                    }

                    // Non-subscribers can only convert a single file
                    if (i==0 && !mPersistantStorage.loadSubscribed()) {
                        break;
                    }

                }
            } else {

                // Single-share path. When getData is null, acceptFileOnActivityResult shows the
                // cannot-get-file-info toast and returns null, which leads to the wrong-input
                // toast below as well.
                FileItem fileItem = acceptFileOnActivityResult(intent.getData());
                if (fileItem != null) {
                    mFileItemsForUpload.add(fileItem);
                }

            }

             // The limit counts accepted items only. Above 100, the toast is shown, no dialog
             // opens and the activity closes.
             if (mFileItemsForUpload.size() > 100) {

                Toast.makeText(AcceptFileActivity.this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG).show();
                finish();

            } else
                if (mFileItemsForUpload.size() > 0 && mFileItemsForUpload.get(0).getInputExtension() != null) {

                    // The first item fixes the batch type. equals is case-sensitive, so "PDF" and
                    // "pdf" in one share count as different types and the activity closes.
                    String inputExtension = mFileItemsForUpload.get(0).getInputExtension();

                        for (int i = 1; i < mFileItemsForUpload.size(); i++) {

                            if (!inputExtension.equals(mFileItemsForUpload.get(i).getInputExtension())) {


                                Toast.makeText(AcceptFileActivity.this, getString(R.string.only_one_type), Toast.LENGTH_LONG).show();
                                finish();
                                return;
                            }

                        }

                    showConvertDialog(inputExtension);


                } else
                {

                    // Reached when no item was accepted or when the first item's extension is
                    // null.
                    Toast.makeText(AcceptFileActivity.this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                    finish();
                }
        }
    }

    /**
     * Resolves one Uri into a FileItem, or returns null after a toast. It requires a connection.
     * It takes the MIME type from the resolver and the extension from that MIME type or the Uri
     * text. A resolver query supplies the display name and size, with the Uri's last path segment
     * as the fallback when no cursor comes back. Whichever of extension and MIME type is still
     * missing is filled from fixed tables, unsupported formats are rejected, and a name without a
     * dot gets the extension appended.
     */
    public FileItem acceptFileOnActivityResult(Uri uri) {

        FileItem fileItem = null;

        if (uri != null) {

            // The connectivity check runs per Uri, so with no network a multi-file share shows
            // this toast once for each file it tries.
            if (!Utils.isNetworkAvailableAndConnected(AcceptFileActivity.this)) {
                Toast.makeText(AcceptFileActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                return null;

            } else {
                // The provider's MIME type is the first source. For example, a Uri the provider
                // reports as application/pdf gets "pdf" from MimeTypeMap without looking at the
                // Uri text.
                mMimeType = getContentResolver().getType(uri);

                mInputExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mMimeType);
                if (mInputExtension == null) {
                    mInputExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                }

                // The MIME type is derived from the extension only when the provider gave none.
                if (mMimeType == null) {
                    if (mInputExtension != null) {
                        mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mInputExtension);

                    }
                }


                Cursor cursor = null;


                String filename = null;

                // The item is created before the query, so its status, RUNNING state and random
                // job id are set even when the name lookup later fails. A rejected item is
                // discarded by returning null.
                fileItem = new FileItem();
                fileItem.setFileStatus(1);
                fileItem.setMimeType(mMimeType);
                fileItem.setInputExtension(mInputExtension);
                fileItem.setConversionStatus("RUNNING"); //Default is RUNNING state
                fileItem.setJobID(UUID.randomUUID().toString());
                fileItem.setFileUri(uri.toString());

                try {
                    // All columns are requested, but only the display name and size are read from
                    // the first row.
                    cursor = getContentResolver().query(uri, null, null, null, null, null);

                    // A cursor with no rows leaves filename null, which later gives the
                    // cannot-get-file-info toast.
                    if (cursor != null && cursor.moveToFirst()) {

                        filename = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                        mFileDisplayName = filename;
                        fileItem.setFilename(filename);

                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        // The size is stored in the provider's text form and left unset when the
                        // column is null.
                        if (!cursor.isNull(sizeIndex)) {
                            String size = cursor.getString(sizeIndex);
                            fileItem.setFileSize(size);
                        }
                        // The name's suffix is used only when neither the MIME type nor the Uri
                        // gave an extension. "notes.final.txt" yields "txt" because lastIndexOf
                        // finds the last dot; a name with no dot leaves the extension as it was.
                        if ((mInputExtension == null) || (mInputExtension.equals(""))) {
                            int point = filename.lastIndexOf('.');
                            if (point != -1) {
                                mInputExtension = filename.substring(point + 1, filename.length());
                                fileItem.setInputExtension(mInputExtension);

                                if (mMimeType == null) {
                                    mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mInputExtension);
                                    fileItem.setMimeType(mMimeType);

                                }
                            }
                        }
                    }

                } catch (Throwable e) {

                } finally {
                    // The cursor is closed whenever one was returned. A null cursor means the name
                    // comes from the Uri text: everything after the last slash, with only "%20"
                    // decoded, so ".../My%20Report.docx" gives "My Report.docx" and the extension
                    // "docx". A failure after the cursor was returned is swallowed by the empty
                    // catch and closes the cursor without this fallback.
                    if (cursor != null) cursor.close();
                    else {

                        // No cursor: fall back to the last path segment of the Uri
                        filename = uri.toString().substring(uri.toString().lastIndexOf('/') + 1).replaceAll("%20", " ");
                        mFileDisplayName = filename;

                        if (mFileDisplayName != null) {

                            // In this fallback the extension taken from the name replaces any
                            // extension already found from the MIME type; a name without a dot
                            // keeps the earlier value.
                            if (mFileDisplayName.contains(".")) {
                                mInputExtension = filename.substring(filename.lastIndexOf('.') + 1, filename.length());
                                fileItem.setInputExtension(mInputExtension);
                            }
                            fileItem.setFilename(mFileDisplayName);

                        }

                    }


                }

                // Continues only when a name was found, at least one of extension and MIME type is
                // known, and the extension is not the empty string. This guarantees that mMimeType
                // is non-null in the first fill-in block and mInputExtension is non-null in the
                // second, so their equals calls have a receiver. Example: a name "file." gives the
                // extension "", which fails the last test.
                if (filename != null && (mInputExtension != null || mMimeType != null) && (mInputExtension == null || !mInputExtension.equals(""))) {

                    if (mInputExtension == null) {

                        // "mismatch" is the fallback for a MIME type not in the table below.
                        // isInputFileFormatSupported rejects it, so, for example, application/zip
                        // with no extension ends with the wrong-input toast.
                        mInputExtension = "mismatch";

                        // These are independent ifs rather than else-if, but each MIME string
                        // appears once, so at most one assignment replaces "mismatch". The three
                        // PNG spellings all give "png", and image/jpeg gives "jpg".
                        if (mMimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                            mInputExtension = "docx";
                        }
                        if (mMimeType.equals("application/msword")) {
                            mInputExtension = "doc";
                        }
                        if (mMimeType.equals("application/vnd.ms-excel")) {
                            mInputExtension = "xls";
                        }
                        if (mMimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                            mInputExtension = "xlsx";
                        }
                        if (mMimeType.equals("application/vnd.ms-powerpoint")) {
                            mInputExtension = "ppt";
                        }
                        if (mMimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                            mInputExtension = "pptx";
                        }
                        if (mMimeType.equals("application/vnd.oasis.opendocument.text")) {
                            mInputExtension = "odt";
                        }
                        if (mMimeType.equals("application/vnd.oasis.opendocument.presentation")) {
                            mInputExtension = "odp";
                        }
                        if (mMimeType.equals("application/vnd.oasis.opendocument.spreadsheet")) {
                            mInputExtension = "ods";
                        }
                        if (mMimeType.equals("text/plain")) {
                            mInputExtension = "txt";
                        }
                        if (mMimeType.equals("application/rtf")) {
                            mInputExtension = "rtf";
                        }
                        if (mMimeType.equals("message/rfc822")) {
                            mInputExtension = "mht";
                        }

                        if (mMimeType.equals("application/x-mspublisher")) {
                            mInputExtension = "pub";
                        }
                        if (mMimeType.equals("application/vnd.ms-xpsdocument")) {
                            mInputExtension = "xps";
                        }


                        if (mMimeType.equals("image/bmp")) {
                            mInputExtension = "bmp";
                        }
                        if (mMimeType.equals("image/jpeg")) {
                            mInputExtension = "jpg";
                        }
                        if (mMimeType.equals("image/gif")) {
                            mInputExtension = "gif";
                        }
                        if (mMimeType.equals("image/tiff")) {
                            mInputExtension = "tiff";
                        }
                        if (mMimeType.equals("image/png")) {
                            mInputExtension = "png";
                        }
                        if (mMimeType.equals("image/x-citrix-png")) {
                            mInputExtension = "png";
                        }
                        if (mMimeType.equals("image/x-png")) {
                            mInputExtension = "png";
                        }

                        if (mMimeType.equals("application/pdf")) {
                            mInputExtension = "pdf";
                        }
                        fileItem.setInputExtension(mInputExtension);


                    }


                    // Same pattern in reverse: the extension picks the MIME type, with "mismatch"
                    // when nothing matches. Both "mht" and "mhtml" map to message/rfc822, and both
                    // "tif" and "tiff" map to image/tiff. Matching is case-sensitive, so "PDF"
                    // keeps "mismatch" as its MIME type while the case-insensitive format check
                    // still accepts it.
                    if (mMimeType == null) {

                        mMimeType = "mismatch";

                        if (mInputExtension.equals("pdf")) {
                            mMimeType = "application/pdf";
                        }

                        if (mInputExtension.equals("docx")) {
                            mMimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                        }
                        if (mInputExtension.equals("doc")) {
                            mMimeType = "application/msword";
                        }
                        if (mInputExtension.equals("xls")) {
                            mMimeType = "application/vnd.ms-excel";
                        }
                        if (mInputExtension.equals("xlsx")) {
                            mMimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                        }
                        if (mInputExtension.equals("ppt")) {
                            mMimeType = "application/vnd.ms-powerpoint";
                        }
                        if (mInputExtension.equals("pptx")) {
                            mMimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                        }
                        if (mInputExtension.equals("odt")) {
                            mMimeType = "application/vnd.oasis.opendocument.text";
                        }
                        if (mInputExtension.equals("odp")) {
                            mMimeType = "application/vnd.oasis.opendocument.presentation";
                        }
                        if (mInputExtension.equals("ods")) {
                            mMimeType = "application/vnd.oasis.opendocument.spreadsheet";
                        }
                        if (mInputExtension.equals("txt")) {
                            mMimeType = "text/plain";
                        }
                        if (mInputExtension.equals("rtf")) {
                            mMimeType = "application/rtf";
                        }
                        if (mInputExtension.equals("mht")) {
                            mMimeType = "message/rfc822";
                        }
                        if (mInputExtension.equals("mhtml")) {
                            mMimeType = "message/rfc822";
                        }

                        if (mInputExtension.equals("pub")) {
                            mMimeType = "application/x-mspublisher";
                        }
                        if (mInputExtension.equals("xps")) {
                            mMimeType = "application/vnd.ms-xpsdocument";
                        }


                        if (mInputExtension.equals("bmp")) {
                            mMimeType = "image/bmp";
                        }
                        if (mInputExtension.equals("jpg")) {
                            mMimeType = "image/jpeg";
                        }
                        if (mInputExtension.equals("gif")) {
                            mMimeType = "image/gif";
                        }
                        if (mInputExtension.equals("tiff")) {
                            mMimeType = "image/tiff";
                        }
                        if (mInputExtension.equals("tif")) {
                            mMimeType = "image/tiff";
                        }
                        if (mInputExtension.equals("png")) {
                            mMimeType = "image/png";
                        }



                        fileItem.setMimeType(mMimeType);
                    }


                    // Support depends on the stored purchase state, so without the all-conversions
                    // purchase every format except docx ends here with the wrong-input toast.
                    if (!isInputFileFormatSupported(mInputExtension)) {

                        Toast.makeText(AcceptFileActivity.this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();


                        fileItem = null;

                    } else {
                        // A name without a dot gets the resolved extension appended; for example,
                        // "scan" with MIME type application/pdf is stored as "scan.pdf".
                        if (!mFileDisplayName.contains(".")) {
                            mFileDisplayName = mFileDisplayName + "." + mInputExtension;
                            fileItem.setFilename(mFileDisplayName);
                        }

                    }


                } else {
                    Toast.makeText(AcceptFileActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                    fileItem = null;

                }
            }
        } else {
            // A null Uri is the only rejection in this method that also logs an analytics failure
            // event.
            Toast.makeText(AcceptFileActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            fileItem = null;

            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "URI null"));

        }


        return fileItem;
    }

    /**
     * Lower-cases before matching, so "PDF" and "pdf" are treated alike. docx is accepted
     * unconditionally, and every other listed extension only while the all-conversions purchase is
     * stored. Anything else, including "mismatch", is rejected. The argument must not be null.
     */
    public boolean isInputFileFormatSupported(String extension) {


        switch (extension.toLowerCase()) {
            case "doc":
            case "pdf":
            case "xls":
            case "xlsx":

            case "pps":

            case "odt":
            case "odp":
            case "ods":

            case "txt":
            case "log":
            case "rtf":
            case "mht":
            case "mhtml":

            case "pub":

            case "bmp":
            case "jpeg":
            case "jpg":
            case "gif":
            case "png":
            case "tiff":
            case "tif":

            case "xps":

            case "ppt":
            case "pptx":

                return mPersistantStorage.areAllConversionsPurchased();


            case "docx":
                return true;

            default:
                return false;
        }
    }


    /**
     * Picks the dialog for the batch. With the all-conversions purchase, pub, pdf and xps each get
     * their own dialog, docx gets the docx dialog, and any other supported format gets the to-PDF
     * dialog. Without that purchase, items accepted while the flag was false can only be docx.
     * Each item is then set to DOCX2DOC, and the upload starts directly when the fast purchase is
     * stored; otherwise the free dialog offers to buy it.
     */
    public void showConvertDialog(String inputExtension) {


        if (mPersistantStorage.areAllConversionsPurchased()) { //If user has all purchased conversions
            if (inputExtension.equals("pub") || inputExtension.equals("pub".toUpperCase())) {

                showPublisherConversionsDialog();
            } else if (inputExtension.equals("pdf") || inputExtension.equals("pdf".toUpperCase())) {

                showPDFtoConvertDialog();
            } else if (inputExtension.equals("xps") || inputExtension.equals("xps".toUpperCase())) {

                showXPSConversionsDialog();


            } else


                if (isInputFileFormatSupported(inputExtension)) {
                    if (inputExtension.equals("docx") || inputExtension.equals("docx".toUpperCase())) {
                        showDocXConversionsDialog();
                    } else {
                        showToPDFConvertDialog();
                    }

                }
        } else { //If user has no bought Business Package, check if he has bought at least DOCX-> DOC conversions
            //If so, process immediately, otherwise show the free conversions dialog
            for (int i = 0; i < mFileItemsForUpload.size(); i++) {

                mFileItemsForUpload.get(i).setConversionType("DOCX2DOC");
                mFileItemsForUpload.get(i).setLocalConversionType("DOCX2DOC");

            }

            if (mPersistantStorage.areFastConversionsPurchased()) { //If user has Immediate conversions bought


                startFileUpload();
            }
            else {
                showFreeConversionsDialog();
            }
        }
    }



    /**
     * Single-option dialog for formats converted to PDF. The icon and title come from the first
     * item, which stands for the whole batch because getMultipleUris made all extensions equal.
     * The option is always shown unlocked: the check icon is visible and the lock and price are
     * hidden.
     */
    public void showToPDFConvertDialog() {

        View v = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog_2pdf, null);

        LinearLayout wordConversion = v.findViewById(R.id.word_conversion);
        ImageView inputConversionIcon = v.findViewById(R.id.input_conversion_icon);
        ImageView conversionCheck = v.findViewById(R.id.conversion_check_icon_2pdf);
        ImageView conversionLock = v.findViewById(R.id.conversion_lock_icon_2pdf);
        TextView conversionPrice = v.findViewById(R.id.conversion_price_text_2pdf);
        TextView conversionTitle = v.findViewById(R.id.conversion_type_text);
        TextView conversionSubtitle = v.findViewById(R.id.conversion_type_subtitle);

        // Reset before showing, so a choice made in an earlier dialog cannot stop this dialog's
        // dismiss listener from finishing the activity.
        mConversionSelected = false;

        inputConversionIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                Utils.getIconResourceIdFromInputExtension(mFileItemsForUpload.get(0))));
        conversionTitle.setText(Utils.getConversionNameFromInputExtension(mFileItemsForUpload.get(0), AcceptFileActivity.this));

        final AlertDialog dialog = new AlertDialog.Builder(AcceptFileActivity.this).setView(v).create();

        dialog.show();
        conversionCheck.setVisibility(View.VISIBLE);
        conversionLock.setVisibility(View.GONE);
        conversionPrice.setVisibility(View.GONE);
        conversionSubtitle.setText(getString(R.string.unlocked_conversion));

        wordConversion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // The local type is derived from item 0 for every item, which is exact only
                // because the batch shares one extension.
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("2PDF");
                    mFileItemsForUpload.get(i).setLocalConversionType(Utils.getLocalConversionFromInputExtension(mFileItemsForUpload.get(0)));
                }
                // startFileUpload finishes the activity in both of its branches, so the dismiss
                // listener's finish matters only when the dialog is closed without a pick.
                startFileUpload();

                mConversionSelected = true;
                dialog.dismiss();
            }
        });

        // A back press or a touch outside closes the dialog without a choice, and this listener
        // then ends the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!mConversionSelected) {
                    finish();
                }
            }
        });

    }


    /**
     * Offers six targets for PDF input: Word, Excel, PowerPoint, image, AutoCAD and text. Each
     * option writes the same code into both the conversion type and the local conversion type of
     * every item, starts the upload, and marks the choice before dismissing.
     */
    public void showPDFtoConvertDialog() {

        View v = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog, null);

        LinearLayout wordConversion = v.findViewById(R.id.word_conversion);
        LinearLayout excelConversion = v.findViewById(R.id.excel_conversion);
        LinearLayout powerpointConversion = v.findViewById(R.id.powerpoint_conversion);
        LinearLayout imageConversion = v.findViewById(R.id.image_conversion);
        LinearLayout autocadConversion = v.findViewById(R.id.autocad_conversion);
        LinearLayout textConversion = v.findViewById(R.id.text_conversion);

        mConversionSelected = false;

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(v).create();

        dialog.show();

            wordConversion.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                        mFileItemsForUpload.get(i).setConversionType("PDF2DOC");
                        mFileItemsForUpload.get(i).setLocalConversionType("PDF2DOC");
                    }
                    startFileUpload();

                    mConversionSelected = true;
                    dialog.dismiss();
                }
            });

        excelConversion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2XLS");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2XLS");
                }
                startFileUpload();

                mConversionSelected = true;
                dialog.dismiss();
            }
        });

        powerpointConversion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2PPTX");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2PPTX");
                }
                startFileUpload();

                mConversionSelected = true;
                dialog.dismiss();
            }
        });

        imageConversion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2JPEG");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2JPEG");
                }
                startFileUpload();

                mConversionSelected = true;
                dialog.dismiss();
            }
        });

        autocadConversion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2DWG");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2DWG");
                }
                startFileUpload();

                mConversionSelected = true;
                dialog.dismiss();
            }
        });

        textConversion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2TXT");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2TXT");
                }
                startFileUpload();

                mConversionSelected = true;
                dialog.dismiss();
            }
        });


        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!mConversionSelected) {
                    finish();
                }
            }
        });

    }

    /**
     * Two targets for Publisher input: PDF, or Word sent as CC-PUB2DOC. Unlike the PDF dialog,
     * these click handlers do not dismiss before uploading; they dismiss only after marking the
     * choice.
     */
    public void showPublisherConversionsDialog() {

        View v = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog_for_pub, null);

        LinearLayout pubToPdf = v.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout pubToWord = v.findViewById(R.id.pub_to_word_conversion);

        mConversionSelected = false;

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(v).create();

        dialog.show();

        pubToPdf.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PUB2PDF");
                    mFileItemsForUpload.get(i).setLocalConversionType("PUB2PDF");
                }
                startFileUpload();

                mConversionSelected = true;
                dialog.dismiss();

            }
        });

        pubToWord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("CC-PUB2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("CC-PUB2DOC");
                }
                startFileUpload();

                mConversionSelected = true;
                dialog.dismiss();

            }
        });


        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!mConversionSelected) {
                    finish();
                }
            }
        });

    }

    /**
     * Four targets for XPS input: PDF, Word, Excel and PowerPoint. It follows the same click and
     * dismiss pattern as the Publisher dialog.
     */
    public void showXPSConversionsDialog() {

        View v = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog_for_xps, null);

        LinearLayout xpsToPdf = v.findViewById(R.id.xps_to_pdf_conversion);
        LinearLayout xpsToWord = v.findViewById(R.id.xps_to_word_conversion);
        LinearLayout xpsToExcel = v.findViewById(R.id.xps_to_excel_conversion);
        LinearLayout xpsToPowerpoint = v.findViewById(R.id.xps_to_powerpoint_conversion);

        mConversionSelected = false;

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(v).create();

        dialog.show();

        xpsToPdf.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2PDF");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2PDF");
                }
                startFileUpload();

                mConversionSelected = true;
                dialog.dismiss();
            }
        });

        xpsToWord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2DOC");
                }
                startFileUpload();

                mConversionSelected = true;
                dialog.dismiss();

            }
        });

        xpsToExcel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2XLS");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2XLS");
                }
                startFileUpload();

                mConversionSelected = true;
                dialog.dismiss();

            }
        });

        xpsToPowerpoint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2PPT");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2PPT");
                }
                startFileUpload();

                mConversionSelected = true;
                dialog.dismiss();

            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!mConversionSelected) {
                    finish();
                }
            }
        });
    }


    /**
     * The view ids follow the publisher layout: pub_to_pdf_conversion sets DOCX2DOC and
     * pub_to_word_conversion sets a PDF conversion.
     */
    public void showDocXConversionsDialog() {

        // For docx input with the all-conversions purchase: DOCX2DOC, or conversion type 2PDF with
        // local type DOC2PDF.
        View v = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog_for_docx, null);

        LinearLayout docxToDoc = v.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout docxToPdf = v.findViewById(R.id.pub_to_word_conversion);

        mConversionSelected = false;

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(v).create();

        dialog.show();

        docxToDoc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("DOCX2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("DOCX2DOC");
                }
                startFileUpload();

                mConversionSelected = true;
                dialog.dismiss();

            }
        });

        docxToPdf.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // Sends the same server conversion type as the to-PDF dialog, but with a fixed
                // local type, DOC2PDF, instead of one derived from the extension.
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("2PDF");
                    mFileItemsForUpload.get(i).setLocalConversionType("DOC2PDF");
                }
                startFileUpload();

                mConversionSelected = true;
                dialog.dismiss();

            }
        });


        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!mConversionSelected) {
                    finish();
                }
            }
        });

    }

    /**
     * Shown when neither the all-conversions purchase nor the fast purchase is stored. The fast
     * option starts the purchase flow, whose listener uploads on success. The slow option uploads
     * at once with the DOCX2DOC type already set by showConvertDialog.
     */
    public void showFreeConversionsDialog() {

        View v = LayoutInflater.from(this).inflate(R.layout.free_conversion_layout2, null);

        LinearLayout fastConversions = v.findViewById(R.id.fast_conversions_layout);
        LinearLayout slowConversions = v.findViewById(R.id.slow_conversions_layout);
        TextView priceTextView = v.findViewById(R.id.item_price_textview);
        TextView freeTextView = v.findViewById(R.id.item_free_textview);


        // The price label and free label appear only when the inventory callback stored a lifetime
        // price; the price is wrapped in parentheses, so "$4.99" is shown as "($4.99)".
        if (ConversionDataCenter.get(AcceptFileActivity.this).getFastConversionPrice() != null) {
            priceTextView.setVisibility(View.VISIBLE);
            priceTextView.setText("(" + ConversionDataCenter.get(AcceptFileActivity.this).getFastConversionPrice() + ")");
            freeTextView.setVisibility(View.VISIBLE);
        }

        mAlertDialogConversionsInfo = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setView(v).create();
        mAlertDialogConversionsInfo.show();


        fastConversions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                try {
                    // A purchase is launched only after setup has finished. Otherwise setup
                    // restarts with the same callback, the user sees the service-unavailable
                    // toast, and no purchase starts from this tap.
                    if (mHelper != null && mHelper.mSetupDone) {
                        // The outcome comes back through onActivityResult to
                        // mPurchaseFinishedListener.
                        mHelper.launchPurchaseFlow(AcceptFileActivity.this, "com.cyvetix.docxtodoc.lifetime", REQUEST_PURCHASE_FAST_CONVERSIONS,
                                mPurchaseFinishedListener, null);
                        Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                                .putCustomAttribute("Purchase", "Free dialog"));
                    } else {
                        mHelper.startSetup(mOnIabSetupFinishedListener);
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable),Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable),Toast.LENGTH_LONG).show();
                }
                // The dialog is dismissed in every case, including after a caught exception.
                mAlertDialogConversionsInfo.dismiss();
            }
        });

        slowConversions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The items already carry DOCX2DOC from showConvertDialog, so no type is set here.
                startFileUpload();
                mAlertDialogConversionsInfo.dismiss();

            }
        });


    }

    /**
     * Hands the batch to the upload service. Without a connection it shows a toast and finishes,
     * leaving nothing queued. Otherwise it marks storage as not cancelled and in process, adds
     * each item to the shared file list, the uploading list and the two matching stores, starts
     * UploadFileService, and opens MainActivity in a fresh task. If the list is null, nothing is
     * queued. The activity finishes on every path.
     */
    public void startFileUpload() {


        if (!Utils.isNetworkAvailableAndConnected(getApplicationContext())) {
            Toast.makeText(AcceptFileActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            finish();

        } else {

            if (mFileItemsForUpload != null) {
                // These are the flags onCreate reads for non-subscribers. While in process stays
                // true and cancelled stays false, the next share from a non-subscriber is turned
                // away.
                mPersistantStorage.storeFileCanceled(false);
                mPersistantStorage.storeFileInProcess(true);
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    ConversionDataCenter.get(AcceptFileActivity.this).getFileItems().add(mFileItemsForUpload.get(i));
                    ConversionDataCenter.get(AcceptFileActivity.this).getFileItemsUploading().add(mFileItemsForUpload.get(i));
                    mPersistantStorage.insertFileItem(mFileItemsForUpload.get(i));
                    mPersistantStorage.insertFileItemUploading(mFileItemsForUpload.get(i));
                }

                // Started after the loop, so every item is already in the shared uploading list
                // when the service is asked to run.
                startService(UploadFileService.newIntent(AcceptFileActivity.this));

                // NEW_TASK with CLEAR_TASK replaces whatever task stack was there with
                // MainActivity alone.
                Intent intent = new Intent(AcceptFileActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }

            finish();
        }

    }


}
