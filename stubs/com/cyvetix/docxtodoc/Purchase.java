/*
 * Stand-in for the billing helper's purchase (see IabHelper): the SKU that is owned.
 */
package com.cyvetix.docxtodoc;

public class Purchase {

    private final String mSku;

    /**
     * Takes the SKU directly, where the billing sample's Purchase parses it from purchase JSON.
     */
    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
