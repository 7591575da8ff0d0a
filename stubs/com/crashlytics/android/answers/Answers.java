/*
 * Stand-in for Answers analytics, which is not served: it logs each event it is given.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers sAnswers = new Answers();

    public static Answers getInstance() {
        return sAnswers;
    }

    /**
     * Only logs; real Answers sends the event.
     */
    public void logCustom(CustomEvent event) {
        Log.d("Answers", event.toString());
    }

    public void logPurchase(PurchaseEvent event) {
        Log.d("Answers", event.toString());
    }
}
