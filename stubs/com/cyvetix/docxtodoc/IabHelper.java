/*
 * Stand-in for the Play Store's in-app billing helper (no store can be reached here). It makes and
 * checks no key. Setup succeeds; an inventory holds the details of each SKU asked for, with a price
 * from its own small price list, and no purchase; every purchase flow fails as billing unavailable.
 * Callbacks are posted to the main looper, as the store's arrive later. Only a test may mark a SKU
 * as owned, through setOwnedSkus.
 */
package com.cyvetix.docxtodoc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final Set<String> sOwnedSkus = new HashSet<>();

    public boolean mSetupDone = false;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: the SKUs that the store reports as owned from now on (none when empty).
     */
    public static void setOwnedSkus(String... skus) {
        sOwnedSkus.clear();
        sOwnedSkus.addAll(Arrays.asList(skus));
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Ignores querySkuDetails and always adds details, and a null moreSkus throws; the Play
     * billing sample's IabHelper skips details when false and accepts null.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                for (String sku : moreSkus) {
                    inventory.addSkuDetails(new SkuDetails(sku, priceOf(sku)));
                }
                for (String sku : sOwnedSkus) {
                    inventory.addPurchase(new Purchase(sku));
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * No mSetupDone check here or in queries; the sample throws IllegalStateException before
     * setup.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."), null);
            }
        });
    }

    /**
     * No purchase screen is ever started, so no activity result is the helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mSetupDone = false;
    }

    private static String priceOf(String sku) {
        if (sku.startsWith("com.cyvetix.docxtodoc.lifetime")) {
            return "$2.99";
        }
        if (sku.startsWith("com.cyvetix.docxtodoc.businessextension")) {
            return "$9.99";
        }
        return "$0.99";
    }
}
