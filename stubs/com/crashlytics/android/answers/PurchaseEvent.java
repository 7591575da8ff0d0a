/*
 * Stand-in for an Answers purchase event (see Answers): the item, its price and the outcome.
 */
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseEvent {

    private BigDecimal mItemPrice;
    private Currency mCurrency;
    private String mItemName;
    private boolean mSuccess;

    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        mItemPrice = itemPrice;
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        mCurrency = currency;
        return this;
    }

    public PurchaseEvent putItemName(String itemName) {
        mItemName = itemName;
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        mSuccess = success;
        return this;
    }

    /**
     * Answers prints an event's type and attribute maps; this stub prints name, price, currency
     * and outcome.
     */
    @Override
    public String toString() {
        return "PurchaseEvent " + mItemName + " " + mItemPrice + " " + mCurrency + " success=" + mSuccess;
    }
}
