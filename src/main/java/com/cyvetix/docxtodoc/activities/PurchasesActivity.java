/*
 * Shows which of the app's two paid products the user owns and offers the ones not yet bought,
 * through the in-app billing helper. On create, the views are bound, PersistantStorage is opened
 * and billing setup starts. When setup succeeds, an inventory query over every product ID loads
 * prices and ownership. The inventory callback and the two purchase callbacks write ownership
 * flags and prices into PersistantStorage and ConversionDataCenter, then call
 * refreshPurchaseViews, which sets every visibility from those stored values. Purchase results
 * come back through onActivityResult, which must pass them to the helper first, and onDestroy
 * disposes of the helper.
 */
package com.cyvetix.docxtodoc.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.CardView;

import com.cyvetix.docxtodoc.SoapHelper;

import com.cyvetix.docxtodoc.R;
import com.cyvetix.docxtodoc.IabHelper;
import com.cyvetix.docxtodoc.IabResult;
import com.cyvetix.docxtodoc.Inventory;
import com.cyvetix.docxtodoc.Purchase;
import com.cyvetix.docxtodoc.SkuDetails;
import com.cyvetix.docxtodoc.ConversionDataCenter;
import com.cyvetix.docxtodoc.PersistantStorage;
import com.cyvetix.docxtodoc.Utils;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class PurchasesActivity extends AppCompatActivity{

    private LinearLayout noPurchasesLayout;
    private LinearLayout pdfToWordPurchaseLayout;
    private LinearLayout allConversionsPurchaseLayout;

    /**
     * Holds the two ownership flags, the stored SKU indices and the user details sent with every
     * purchase log; it is created in onCreate before setupBilling, so no callback finds it null.
     */
    private PersistantStorage purchaseState;

    private CardView allConversionsPackOffer;
    private CardView pdfToWordOffer;

    private ImageView pdfToWordShoppingIcon;
    private ImageView allConversionsShoppingIcon;

    private TextView allConversionsPriceView;
    private TextView pdfToWordPriceView;
    private TextView estoreTextView;

    /**
     * Created in setupBilling and set to null in onDestroy; the click handlers check for null, so
     * a tap after teardown only shows the unavailable toast.
     */
    private IabHelper iabHelper;

    /**
     * Kept in a field so the offer click handlers can rerun setup when the helper is not ready; on
     * success it starts the same inventory query as the first setup.
     */
    private IabHelper.OnIabSetupFinishedListener setupFinishedListener;
    private IabHelper.QueryInventoryFinishedListener queryInventoryListener;

    private IabHelper.OnIabPurchaseFinishedListener lifetimePurchaseListener;
    private IabHelper.OnIabPurchaseFinishedListener allConversionsPurchaseListener;

    /**
     * SkuDetails chosen by the stored SKU indices from the last inventory; they supply the SKU
     * passed to launchPurchaseFlow and stay null until a query fills them.
     */
    private SkuDetails lifetimePurchase;
    private SkuDetails businessExtensionPurchase;

    /**
     * Every SKU the inventory query asks about; setupBilling replaces this initial list with a
     * freshly built one.
     */
    ArrayList<String> productIds = new ArrayList<>();


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper takes the results of the purchase flows it launched; only results it does not
        // handle go on to the default handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Crashlytics is started first, because every later catch block logs through it.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_purchases);
        // Views are bound and purchaseState is created before billing starts, because the
        // asynchronous callbacks set up there read both and call refreshPurchaseViews; until such
        // a callback runs, the layout keeps its own defaults.
        bindViews();
        purchaseState = new PersistantStorage(this);
        setupBilling();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // dispose is wrapped so that a failure here cannot stop teardown; the field is nulled
        // either way, so the click handlers see no helper.
        try {
            if (iabHelper != null) {
                iabHelper.dispose();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        iabHelper = null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // The up arrow behaves like the back button, and the item is still passed on to super.
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.cyvetix.docxtodoc.ACTION_SHOW_NOTIFICATION");
        // Only senders holding the permission string can reach this receiver, and the matching
        // unregister in onStop keeps it active only while the screen is started.
        registerReceiver(closeReceiver, filter, "com.cyvetix.docxtodoc.PRIVATE", null);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(closeReceiver);
    }

    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While this screen is started, an ordered broadcast of that action carries
            // RESULT_CANCELED as its result code to later receivers and to the sender's result
            // receiver.
            setResultCode(Activity.RESULT_CANCELED);
        }
    };


    /**
     * Must run after setContentView; every later method assumes these fields are non-null.
     */
    private void bindViews() {
        noPurchasesLayout = findViewById(R.id.no_purchases_found);
        pdfToWordPurchaseLayout = findViewById(R.id.pdf_to_word_purchase);
        allConversionsPurchaseLayout = findViewById(R.id.all_conversinos_purchase);
        allConversionsPackOffer = findViewById(R.id.all_conversinos_pack_offer);
        pdfToWordOffer = findViewById(R.id.pdf_to_word_offer);
        allConversionsShoppingIcon = findViewById(R.id.all_conversinos_pack_offer_shopping_icon);
        pdfToWordShoppingIcon = findViewById(R.id.pdf_to_word_offer_shopping_icon);
        allConversionsPriceView = findViewById(R.id.all_conversinos_pack_offer_price);
        pdfToWordPriceView = findViewById(R.id.pdf_to_word_offer_price);
        estoreTextView = findViewById(R.id.estore_textview);
    }


    private void setupBilling() {
        // Builds 27 SKUs: the two base IDs, lifetime_1 to lifetime_15 (the loop stops before 16)
        // and businessextension_1 to businessextension_10 (stops before 11). The equals and
        // hasPurchase chains below test the same suffixes, so a change here has to be made there
        // too.
        productIds = new ArrayList<>();

        productIds.add("com.cyvetix.docxtodoc.lifetime");
        productIds.add("com.cyvetix.docxtodoc.businessextension");
        // numbered variants of both products
        for (int i = 1; i < 16; i++) {
            productIds.add("com.cyvetix.docxtodoc.lifetime" + "_" + i);
        }

        for (int i = 1; i < 11; i++) {
            productIds.add("com.cyvetix.docxtodoc.businessextension" + "_" + i);
        }

        // The helper is built again on every onCreate; startSetup is asynchronous, and the
        // inventory query starts only from its success callback.
        iabHelper =
                new IabHelper(getApplicationContext(), "BASE64_PUBLIC_KEY_PLACEHOLDER");

        try {
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // On a failed setup nothing is queried, so prices and ownership flags stay as
                    // they were stored.
                    if (result.isSuccess()) {
                        try {
                            // queryInventoryListener is read from the field when this callback
                            // runs, not when the anonymous listener is built.
                            iabHelper.queryInventoryAsync(true, productIds, queryInventoryListener);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
        }


        // Handles the result of buying the fast-conversion product. countNums is the number of
        // file items, as text, sent with each log, and the ninth log argument is "1" only when a
        // matching SKU was bought, "0" otherwise.
        lifetimePurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                SoapHelper fileConverter = new SoapHelper(PurchasesActivity.this);
                String countNums = String.valueOf(ConversionDataCenter.get(PurchasesActivity.this).getFileItems().size());
                if (result.isFailure()) {
                    // Response 7 is treated like a purchase: the flag is stored and the views are
                    // redrawn, with no log event.
                    if (result.getResponse() == 7) {
                        Toast.makeText(PurchasesActivity.this, Utils.getPurchaseToastTextFromSKU("com.cyvetix.docxtodoc.lifetime", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                        purchaseState.storeFastConversionsPurchase(true);
                        refreshPurchaseViews();
                    } else if (result.getResponse() == -1005) {
                        fileConverter.logPurchaseEvent("DOCXtoDOC", purchaseState.getUserId(), purchaseState.getDeviceId(), purchaseState.getAppVersion(), "lifetime", purchaseState.getInstallDate(), "optionsMenuOffer", countNums, "0", purchaseState.getLifetimeSkuIndex(), purchaseState.getExtensionSkuIndex(), purchaseState.getCountry());
                    } else {
                        fileConverter.logPurchaseEvent("DOCXtoDOC", purchaseState.getUserId(), purchaseState.getDeviceId(), purchaseState.getAppVersion(), "lifetime", purchaseState.getInstallDate(), "optionsMenuOffer", countNums, "0", purchaseState.getLifetimeSkuIndex(), purchaseState.getExtensionSkuIndex(), purchaseState.getCountry());
                    }
                    return;
                } else if (purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime") || purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime_1") || purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime_2")
                        || purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime_3") || purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime_4") || purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime_5") || purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime_6") || purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime_7")
                        || purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime_8") || purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime_9") || purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime_10") || purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime_11") || purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime_12")
                        || purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime_13") || purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime_14") || purchase.getSku().equals("com.cyvetix.docxtodoc.lifetime_15")) {
                    // Reached only when the bought SKU is the base lifetime ID or lifetime_1 to
                    // lifetime_15; for example lifetime_7 logs "1", stores the flag and redraws,
                    // while a SKU outside that set falls to the else and is only logged with "0".
                    fileConverter.logPurchaseEvent("DOCXtoDOC", purchaseState.getUserId(), purchaseState.getDeviceId(), purchaseState.getAppVersion(), "lifetime", purchaseState.getInstallDate(), "optionsMenuOffer", countNums, "1", purchaseState.getLifetimeSkuIndex(), purchaseState.getExtensionSkuIndex(), purchaseState.getCountry());
                    Toast.makeText(PurchasesActivity.this, Utils.getPurchaseToastTextFromSKU("com.cyvetix.docxtodoc.lifetime", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                    purchaseState.storeFastConversionsPurchase(true);
                    refreshPurchaseViews();
                } else {
                    fileConverter.logPurchaseEvent("DOCXtoDOC", purchaseState.getUserId(), purchaseState.getDeviceId(), purchaseState.getAppVersion(), "lifetime", purchaseState.getInstallDate(), "optionsMenuOffer", countNums, "0", purchaseState.getLifetimeSkuIndex(), purchaseState.getExtensionSkuIndex(), purchaseState.getCountry());
                }
            }

        };

        // Same flow as the lifetime listener, for the business extension: events are logged under
        // "extension", and storeAllConversionsPurchase is granted for the base ID or
        // businessextension_1 to businessextension_10.
        allConversionsPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                SoapHelper fileConverter = new SoapHelper(PurchasesActivity.this);
                String countNums = String.valueOf(ConversionDataCenter.get(PurchasesActivity.this).getFileItems().size());
                if (result.isFailure()) {
                    // As in the lifetime listener, response 7 grants the flag without logging.
                    if (result.getResponse() == 7) {
                        Toast.makeText(PurchasesActivity.this, Utils.getPurchaseToastTextFromSKU("com.cyvetix.docxtodoc.businessextension", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                        purchaseState.storeAllConversionsPurchase(true);
                        refreshPurchaseViews();
                    } else if (result.getResponse() == -1005) {
                        fileConverter.logPurchaseEvent("DOCXtoDOC", purchaseState.getUserId(), purchaseState.getDeviceId(), purchaseState.getAppVersion(), "extension", purchaseState.getInstallDate(), "optionsMenuOffer", countNums, "0", purchaseState.getLifetimeSkuIndex(), purchaseState.getExtensionSkuIndex(), purchaseState.getCountry());
                    } else {
                        fileConverter.logPurchaseEvent("DOCXtoDOC", purchaseState.getUserId(), purchaseState.getDeviceId(), purchaseState.getAppVersion(), "extension", purchaseState.getInstallDate(), "optionsMenuOffer", countNums, "0", purchaseState.getLifetimeSkuIndex(), purchaseState.getExtensionSkuIndex(), purchaseState.getCountry());
                    }
                    return;
                } else if (purchase.getSku().equals("com.cyvetix.docxtodoc.businessextension") || purchase.getSku().equals("com.cyvetix.docxtodoc.businessextension_1") || purchase.getSku().equals("com.cyvetix.docxtodoc.businessextension_2")
                        || purchase.getSku().equals("com.cyvetix.docxtodoc.businessextension_3") || purchase.getSku().equals("com.cyvetix.docxtodoc.businessextension_4") || purchase.getSku().equals("com.cyvetix.docxtodoc.businessextension_5") || purchase.getSku().equals("com.cyvetix.docxtodoc.businessextension_6") || purchase.getSku().equals("com.cyvetix.docxtodoc.businessextension_7")
                        || purchase.getSku().equals("com.cyvetix.docxtodoc.businessextension_8") || purchase.getSku().equals("com.cyvetix.docxtodoc.businessextension_9") || purchase.getSku().equals("com.cyvetix.docxtodoc.businessextension_10")) {
                    fileConverter.logPurchaseEvent("DOCXtoDOC", purchaseState.getUserId(), purchaseState.getDeviceId(), purchaseState.getAppVersion(), "extension", purchaseState.getInstallDate(), "optionsMenuOffer", countNums, "1", purchaseState.getLifetimeSkuIndex(), purchaseState.getExtensionSkuIndex(), purchaseState.getCountry());
                    Toast.makeText(PurchasesActivity.this, Utils.getPurchaseToastTextFromSKU("com.cyvetix.docxtodoc.businessextension", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                    purchaseState.storeAllConversionsPurchase(true);
                    refreshPurchaseViews();
                } else {
                    fileConverter.logPurchaseEvent("DOCXtoDOC", purchaseState.getUserId(), purchaseState.getDeviceId(), purchaseState.getAppVersion(), "extension", purchaseState.getInstallDate(), "optionsMenuOffer", countNums, "0", purchaseState.getLifetimeSkuIndex(), purchaseState.getExtensionSkuIndex(), purchaseState.getCountry());
                }
            }

        };


        // Same body as the inline setup listener passed to startSetup above; the offer taps
        // restart setup with this one.
        setupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        iabHelper.queryInventoryAsync(true, productIds, queryInventoryListener);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }

        };

        queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // Prices come only from the SKU each stored index selects: the index string is
                // parsed to an int, Utils turns it into a SKU, and the price is stored in
                // ConversionDataCenter for refreshPurchaseViews to show. If an index does not
                // parse or that SKU has no details, the exception is logged and the rest of this
                // block, including the redraw, is skipped.
                if (inventory != null) {
                    try {
                        String sku = Utils.getLifetimeSku(Integer.parseInt(purchaseState.getLifetimeSkuIndex()));
                        lifetimePurchase = inventory.getSkuDetails(sku);
                        ConversionDataCenter.get(PurchasesActivity.this).setFastConversionPrice(lifetimePurchase.getPrice());
                        String sku2 = Utils.getExtensionSku(Integer.parseInt(purchaseState.getExtensionSkuIndex()));
                        businessExtensionPurchase = inventory.getSkuDetails(sku2);
                        ConversionDataCenter.get(PurchasesActivity.this).setAllConversionsPrice(businessExtensionPurchase.getPrice());
                        // This redraw uses the ownership flags as stored before the checks below
                        // rewrite them.
                        refreshPurchaseViews();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                if (result.isFailure()) {
                    // Posted to the main looper, so the toast is shown on the main thread
                    // whichever thread delivers this callback.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PurchasesActivity.this, getString(R.string.restore_purchase_fail), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Ownership is worked out again each time: true if any of the 16 lifetime SKUs
                    // is owned, false otherwise, so a flag stored earlier is cleared when the
                    // account owns none of them.
                    if (inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime") || inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime_1") || inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime_2")
                            || inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime_3") || inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime_4") || inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime_5")
                            || inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime_6") || inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime_7") || inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime_8")
                            || inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime_9") || inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime_10") || inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime_11")
                            || inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime_12") || inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime_13") || inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime_14")
                            || inventory.hasPurchase("com.cyvetix.docxtodoc.lifetime_15")) {
                        purchaseState.storeFastConversionsPurchase(true);
                    } else {
                        purchaseState.storeFastConversionsPurchase(false);
                    }
                    // The same rule for the 11 business extension SKUs, written to the
                    // all-conversions flag.
                    if (inventory.hasPurchase("com.cyvetix.docxtodoc.businessextension") || inventory.hasPurchase("com.cyvetix.docxtodoc.businessextension_1") || inventory.hasPurchase("com.cyvetix.docxtodoc.businessextension_2")
                            || inventory.hasPurchase("com.cyvetix.docxtodoc.businessextension_3") || inventory.hasPurchase("com.cyvetix.docxtodoc.businessextension_4") || inventory.hasPurchase("com.cyvetix.docxtodoc.businessextension_5")
                            || inventory.hasPurchase("com.cyvetix.docxtodoc.businessextension_6") || inventory.hasPurchase("com.cyvetix.docxtodoc.businessextension_7") || inventory.hasPurchase("com.cyvetix.docxtodoc.businessextension_8")
                            || inventory.hasPurchase("com.cyvetix.docxtodoc.businessextension_9") || inventory.hasPurchase("com.cyvetix.docxtodoc.businessextension_10")) {
                        purchaseState.storeAllConversionsPurchase(true);
                    } else {
                        purchaseState.storeAllConversionsPurchase(false);
                    }
                }
            }
        };
    }


    /**
     * Sets every visible element from the two stored flags and the cached prices. Traced through
     * the blocks: none owned shows the no-purchases panel, the PDF-to-Word offer and the store
     * text; fast only shows its owned panel, the all-conversions offer and the store text; all
     * only shows its owned panel, the PDF-to-Word offer and the store text; both owned hides every
     * offer and the store text.
     */
    public void refreshPurchaseViews() {
        if (purchaseState.areAllConversionsPurchased() || purchaseState.areFastConversionsPurchased()) {
            noPurchasesLayout.setVisibility(View.GONE);

            if (purchaseState.areFastConversionsPurchased()) {
                pdfToWordPurchaseLayout.setVisibility(View.VISIBLE);
            } else {
                pdfToWordPurchaseLayout.setVisibility(View.GONE);
            }
            if (purchaseState.areAllConversionsPurchased()) {
                allConversionsPurchaseLayout.setVisibility(View.VISIBLE);
            } else {
                allConversionsPurchaseLayout.setVisibility(View.GONE);
            }
        } else {
            // In this branch the two owned panels keep whatever visibility they already had.
            noPurchasesLayout.setVisibility(View.VISIBLE);
        }


        if (!purchaseState.areFastConversionsPurchased()) {
            pdfToWordOffer.setVisibility(View.VISIBLE);
            // A price appears once an inventory query has stored it; until then the shopping icon
            // is shown instead.
            if (ConversionDataCenter.get(this).getFastConversionPrice() != null) {
                pdfToWordPriceView.setVisibility(View.VISIBLE);
                pdfToWordPriceView.setText(ConversionDataCenter.get(this).getFastConversionPrice());
            } else {
                pdfToWordShoppingIcon.setVisibility(View.VISIBLE);
            }
            // Set again on every redraw, replacing any earlier listener.
            pdfToWordOffer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // mSetupDone gates the purchase flow. If no inventory has filled
                        // lifetimePurchase, this call throws and the catch shows the same
                        // unavailable toast; 202 is the request code the result carries back
                        // through onActivityResult.
                        if (iabHelper != null && iabHelper.mSetupDone) {
                            iabHelper.launchPurchaseFlow(PurchasesActivity.this, lifetimePurchase.getSku(), 202, lifetimePurchaseListener, null);
                        } else {
                            if (iabHelper != null) {
                                // Setup is restarted so that a later tap can go through; this tap
                                // only shows the toast.
                                iabHelper.startSetup(setupFinishedListener);
                            }
                            Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();

                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            pdfToWordOffer.setVisibility(View.GONE);
            estoreTextView.setVisibility(View.VISIBLE);
        }

        // The all-conversions pack is offered only to users who already own the fast-conversion
        // product.
        if (!purchaseState.areAllConversionsPurchased() && purchaseState.areFastConversionsPurchased()) {
            allConversionsPackOffer.setVisibility(View.VISIBLE);
            estoreTextView.setVisibility(View.VISIBLE);
            // As with the PDF-to-Word offer, the cached price is shown when known, the shopping
            // icon otherwise.
            if (ConversionDataCenter.get(this).getAllConversionsPrice() != null) {
                allConversionsPriceView.setVisibility(View.VISIBLE);
                allConversionsPriceView.setText(ConversionDataCenter.get(this).getAllConversionsPrice());
            } else {
                allConversionsShoppingIcon.setVisibility(View.VISIBLE);
            }

            allConversionsPackOffer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (iabHelper != null && iabHelper.mSetupDone) {
                            // Same flow as the PDF-to-Word tap, using businessExtensionPurchase
                            // and the all-conversions listener.
                            iabHelper.launchPurchaseFlow(PurchasesActivity.this, businessExtensionPurchase.getSku(), 202, allConversionsPurchaseListener, null);
                        } else {
                            if (iabHelper != null) {
                                iabHelper.startSetup(setupFinishedListener);
                            }
                            Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            });


        }

        // Later blocks override earlier ones, so the order of these blocks decides the final
        // visibility of the offers and the store text.
        if (purchaseState.areAllConversionsPurchased()) {
            allConversionsPackOffer.setVisibility(View.GONE);
            estoreTextView.setVisibility(View.VISIBLE);
        }

        // Only when both products are owned does the store text end up hidden; every other state
        // leaves it visible.
        if (purchaseState.areAllConversionsPurchased() && purchaseState.areFastConversionsPurchased()) {
            estoreTextView.setVisibility(View.GONE);
            allConversionsPackOffer.setVisibility(View.GONE);
            pdfToWordOffer.setVisibility(View.GONE);
        } else {
            estoreTextView.setVisibility(View.VISIBLE);
        }
    }
}
