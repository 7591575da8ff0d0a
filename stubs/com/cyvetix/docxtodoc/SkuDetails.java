/*
 * Stand-in for the billing helper's product details (see IabHelper): a SKU and its price.
 */
package com.cyvetix.docxtodoc;

public class SkuDetails {

    private final String mSku;
    private final String mPrice;

    /**
     * Takes both values directly, where the billing sample's SkuDetails parses them from a JSON
     * string.
     */
    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
