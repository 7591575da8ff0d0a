/*
 * Drives AcceptFileActivity the way the share sheet and a user do. Each test builds the activity
 * with a share intent and lets the main looper run, so posted billing callbacks and dialogs
 * arrive. It may then tap a dialog row, and finally checks what PersistantStorage holds, which
 * services and activities were started, and which toasts were shown. Purchase state is set per
 * test through IabHelper.setOwnedSkus and the purchase flags stored in PersistantStorage.
 */
package com.cyvetix.docxtodoc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AcceptFileActivityTest extends AppTestBase {

    /**
     * Runs the activity through its full setup with the intent, then idles the main looper so that
     * work posted there, such as the IabHelper setup and inventory callbacks, has run before the
     * test looks for a dialog.
     */
    private Activity shareWith(Intent intent) {
        Activity activity = Robolectric.buildActivity(AcceptFileActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Clicks a row of the most recent dialog, so it must follow a shareWith that showed one; the
     * idle lets whatever the click posted finish.
     */
    private void tap(int rowId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(rowId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The outcome shared by every refused share: the given string is the latest toast, the
     * activity is closing, nothing was stored and no service was started.
     */
    private void assertNothingQueued(Activity activity, int toast) {
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(storage.loadFileItems().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Two docx files are shared but only the first is queued. Its job ID must match in both the
     * item list and the upload list, or the upload service and the list would track different
     * jobs.
     */
    @Test
    public void freeUserConvertsTheFirstSharedDocxForFree() throws Exception {
        grantStorage();
        shareWith(share(file("report.docx", "a"), file("other.docx", "b")));

        tap(R.id.slow_conversions_layout);

        ArrayList<FileItem> items = storage.loadFileItems();
        assertEquals(1, items.size());
        assertEquals("report.docx", items.get(0).getFilename());
        assertEquals("DOCX2DOC", items.get(0).getConversionType());
        assertEquals(items.get(0).getJobID(), storage.loadFileItemsUploading().get(0).getJobID());
        assertTrue(storage.loadFileInProcess());
        assertEquals(UploadFileService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The owned SKU and the stored purchase flag are both set; with them, every file of a
     * multi-file share is queued, not just the first.
     */
    @Test
    public void allConversionsOwnerConvertsEverySharedPdf() throws Exception {
        IabHelper.setOwnedSkus(SKU_ALL);
        storage.storeAllConversionsPurchase(true);
        grantStorage();
        shareWith(share(file("a.pdf", "a"), file("b.pdf", "b")));

        tap(R.id.excel_conversion);

        ArrayList<FileItem> items = storage.loadFileItemsUploading();
        assertEquals(2, items.size());
        for (FileItem item : items) {
            assertEquals("PDF2XLS", item.getConversionType());
            assertEquals("application/pdf", item.getMimeType());
        }
    }

    /**
     * Only the stored flag is set here; an xlsx is sent to the server as 2PDF while the local
     * conversion type keeps XLS2PDF.
     */
    @Test
    public void allConversionsOwnerGetsTheToPdfDialogForOtherFormats() throws Exception {
        storage.storeAllConversionsPurchase(true);
        grantStorage();
        shareWith(share(file("sheet.xlsx", "a")));

        tap(R.id.word_conversion);

        FileItem item = storage.loadFileItemsUploading().get(0);
        assertEquals("2PDF", item.getConversionType());
        assertEquals("XLS2PDF", item.getLocalConversionType());
    }

    /**
     * Dismissing the dialog without tapping a row must still finish the activity and leave the
     * store empty.
     */
    @Test
    public void closingAConversionDialogWithoutAChoiceClosesTheShare() throws Exception {
        storage.storeAllConversionsPurchase(true);
        grantStorage();
        Activity activity = shareWith(share(file("page.xps", "a")));

        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertTrue(storage.loadFileItems().isEmpty());
    }

    /**
     * Three refusals in one test: a PDF from a free user, mixed PDF and docx from an owner, and
     * any share while offline. Storage persists between the three activities, so the owner flag is
     * cleared before the offline case.
     */
    @Test
    public void refusedShares() throws Exception {
        grantStorage();
        assertNothingQueued(shareWith(share(file("scan.pdf", "a"))), R.string.wrong_file_input);

        storage.storeAllConversionsPurchase(true);
        assertNothingQueued(shareWith(share(file("a.pdf", "a"), file("b.docx", "b"))), R.string.only_one_type);
        storage.storeAllConversionsPurchase(false);

        // No active network makes the device offline for the shares that follow. The no_connection
        // toast is shown first, and wrong_file_input is then the latest, so both are checked.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity offline = shareWith(share(file("report.docx", "a")));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.no_connection)));
        assertNothingQueued(offline, R.string.wrong_file_input);
    }

    /**
     * The stored in-process flag stands for a running conversion, so a free user's share is sent
     * to MainActivity instead of queued.
     */
    @Test
    public void freeUserWithAConversionRunningIsSentToTheList() throws Exception {
        grantStorage();
        storage.storeFileInProcess(true);
        Activity activity = shareWith(share(file("report.docx", "a")));

        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNothingQueued(activity, R.string.one_conversion_at_a_time);
    }

    /**
     * Without grantStorage the activity shows no dialog; the test answers the permission request
     * itself with code 201 and a denial.
     */
    @Test
    public void deniedStoragePermissionClosesTheShare() throws Exception {
        Activity activity = shareWith(share(file("report.docx", "a")));
        assertNull(ShadowDialog.getLatestDialog());

        activity.onRequestPermissionsResult(201, new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertNothingQueued(activity, R.string.tost_permission_denied);
    }

    /**
     * The IabHelper here fails every purchase flow, so tapping the buy row must leave no purchase,
     * queued item or service, and no service_unavailable toast.
     */
    @Test
    public void buyingInTheFreeDialogMeetsTheRefusingStore() throws Exception {
        grantStorage();
        shareWith(share(file("report.docx", "a")));

        tap(R.id.fast_conversions_layout);

        assertFalse(ShadowToast.showedToast(app.getString(R.string.service_unavailable)));
        assertFalse(storage.areFastConversionsPurchased());
        assertTrue(storage.loadFileItems().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void inventoryStoresPricesAndPurchasesAndBuyersUploadAtOnce() throws Exception {
        IabHelper.setOwnedSkus(SKU_FAST);
        // Clearing the cached price first shows that the $2.99 read below comes from this share's
        // inventory query.
        ConversionDataCenter.get(app).setFastConversionPrice(null);
        grantStorage();
        shareWith(share(file("first.docx", "a")));
        assertEquals("$2.99", ConversionDataCenter.get(app).getFastConversionPrice());
        assertNotNull(ConversionDataCenter.get(app).getAllConversionsPrice());
        assertTrue(storage.areFastConversionsPurchased());
        // With the fast SKU owned, the second share uploads without any tap on a dialog.
        ShadowDialog.getLatestDialog().dismiss();

        shareWith(share(file("second.docx", "b")));

        assertEquals("second.docx", storage.loadFileItemsUploading().get(0).getFilename());
        assertEquals(UploadFileService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
