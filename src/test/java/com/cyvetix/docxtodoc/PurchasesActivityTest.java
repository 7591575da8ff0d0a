/*
 * Opens PurchasesActivity against the IabHelper in stubs and checks which owned-purchase and offer
 * views it shows and the prices it fills in. It also checks that a tapped offer fails and is
 * reported to the server's purchases log, and that the up button closes the screen.
 */
package com.cyvetix.docxtodoc;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyvetix.docxtodoc.activities.PurchasesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchasesActivityTest extends AppTestBase {

    private PurchasesActivity open() {
        PurchasesActivity activity = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean shown(PurchasesActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void withNothingOwnedTheImmediateOfferShowsWithItsPrice() {
        PurchasesActivity activity = open();

        assertTrue(shown(activity, R.id.no_purchases_found));
        assertTrue(shown(activity, R.id.pdf_to_word_offer));
        assertEquals("$2.99", ((TextView) activity.findViewById(R.id.pdf_to_word_offer_price)).getText().toString());
        // The all-conversions offer stays hidden until the fast pack is owned, as the next test
        // shows.
        assertTrue(!shown(activity, R.id.all_conversinos_pack_offer));
    }

    @Test
    public void immediateOwnersSeeItAndAreOfferedAllConversions() {
        IabHelper.setOwnedSkus(SKU_FAST);
        // The first activity is discarded; only the second is checked.
        open();
        PurchasesActivity activity = open();

        assertTrue(shown(activity, R.id.pdf_to_word_purchase));
        assertTrue(!shown(activity, R.id.no_purchases_found));
        assertTrue(!shown(activity, R.id.pdf_to_word_offer));
        assertTrue(shown(activity, R.id.all_conversinos_pack_offer));
        assertEquals("$9.99", ((TextView) activity.findViewById(R.id.all_conversinos_pack_offer_price)).getText().toString());
    }

    @Test
    public void tappingAnOfferMeetsTheRefusingStoreAndIsReported() throws Exception {
        PurchasesActivity activity = open();
        File log = new File(SERVER_FOLDER, "purchases.log");
        // Deleting the log first means any content found afterwards comes from this tap's report.
        log.delete();

        activity.findViewById(R.id.pdf_to_word_offer).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The report arrives asynchronously, so this polls up to 200 × 50 ms, ten seconds, for the
        // log to gain content.
        for (int i = 0; i < 200 && log.length() == 0; i++) {
            Thread.sleep(50);
        }
        String event = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // Each field ends in a tab, so matching the tab keeps product=lifetime from matching a
        // longer name; success=0 records the failed flow.
        assertTrue(event, event.contains("product=lifetime\t") && event.contains("success=0\t"));
        assertTrue(!storage.areFastConversionsPurchased());
    }

    @Test
    public void upButtonClosesTheScreen() {
        PurchasesActivity activity = open();

        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertTrue(activity.isFinishing());
    }
}
