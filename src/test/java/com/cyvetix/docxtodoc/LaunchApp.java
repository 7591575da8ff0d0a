package com.cyvetix.docxtodoc;

import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, doing what Android and the user do (not in the default
 * test run): mvn -q test -Dtest=LaunchApp [-Dshare=FILE] [-Dtap=LABEL]
 */
public class LaunchApp extends AppTestBase {

    private int mToastsShown;

    @Test
    public void launch() throws Exception {
        printConversions();
        if (System.getProperty("share") == null) {
            return;
        }
        grantStorage();
        Robolectric.buildActivity(AcceptFileActivity.class, share(Uri.fromFile(new File(System.getProperty("share")).getAbsoluteFile()))).setup();
        step();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog's options are its shown views that take a tap.
        List<View> options = dialog == null || !dialog.isShowing() ? Collections.<View>emptyList() : dialog.getWindow().getDecorView().getTouchables();
        View tapped = null;
        for (View option : options) {
            System.out.println("Option: " + label(option));
            tapped = tapped == null && label(option).contains(System.getProperty("tap", "\u0000")) ? option : tapped;
        }
        if (tapped != null) {
            System.out.println("Tap: " + label(tapped));
            tapped.performClick();
            step();
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            System.out.println("Running UploadFileService");
            runService(UploadFileService.class, service);
            if (!alarms().getScheduledAlarms().isEmpty()) {
                Intent poll = alarmIntent();
                System.out.println("Running the poll it scheduled: " + poll.getComponent().getShortClassName());
                runService(Class.forName(poll.getComponent().getClassName()).asSubclass(IntentService.class), poll);
            }
            step();
        }
        printConversions();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; mToastsShown < toasts.size(); mToastsShown++) {
            System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(mToastsShown)), "text"));
        }
    }

    private void printConversions() {
        ListView list = openMain().findViewById(R.id.conversions_list);
        System.out.println("MainActivity lists " + list.getCount() + " conversion(s)");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }

    private static String label(View view) {
        String label = view.isShown() && view instanceof TextView ? ((TextView) view).getText().toString() : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            label = (label + " " + label(((ViewGroup) view).getChildAt(i))).trim();
        }
        return label;
    }
}
