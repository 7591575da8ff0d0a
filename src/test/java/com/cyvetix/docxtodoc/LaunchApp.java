package com.cyvetix.docxtodoc;

import android.app.Dialog;
import android.content.Intent;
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

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, doing what Android and the user do (not in the default
 * test run): mvn -q test -Dtest=LaunchApp [-Dshare=FILE] [-Dtap=LABEL]
 */
public class LaunchApp extends AppTestBase {

    private int mToastsShown;

    @Test
    public void launch() throws Exception {
        printConversions(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        String share = System.getProperty("share");
        if (share == null) {
            return;
        }
        grantStorage();
        Robolectric.buildActivity(AcceptFileActivity.class, share(android.net.Uri.fromFile(new File(share).getAbsoluteFile()))).setup();
        step(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View tapped = null;
            java.util.List<View> rows = new java.util.ArrayList<>();
            findRows(dialog.getWindow().getDecorView(), rows);
            for (View row : rows) {
                System.out.println("Option: " + label(row));
                if (label(row).contains(System.getProperty("tap", "\u0000"))) {
                    tapped = row;
                }
            }
            if (tapped != null) {
                String label = label(tapped);
                tapped.performClick();
                step("Tapped: " + label);
            }
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            runService(UploadFileService.class, service);
            step("UploadFileService ran");
            if (!alarms().getScheduledAlarms().isEmpty()) {
                Intent poll = alarmIntent();
                runService(Class.forName(poll.getComponent().getClassName()).asSubclass(android.app.IntentService.class), poll);
                step(poll.getComponent().getShortClassName() + " ran (the alarm it scheduled)");
            }
        }
        Intent opened = shadowOf(app).getNextStartedActivity();
        printConversions(opened != null ? opened : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private void step(String what) {
        shadowOf(Looper.getMainLooper()).idle();
        if (what != null) {
            System.out.println(what);
        }
        java.util.List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; mToastsShown < toasts.size(); mToastsShown++) {
            System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(mToastsShown)), "text"));
        }
    }

    private void printConversions(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.conversions_list);
        System.out.println("MainActivity lists " + list.getCount() + " conversion(s)");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }

    /** The dialog's options: the views that take a tap. */
    private static void findRows(View view, java.util.List<View> rows) {
        if (view.hasOnClickListeners() && view.isShown()) {
            rows.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            findRows(((ViewGroup) view).getChildAt(i), rows);
        }
    }

    private static String label(View view) {
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder label = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            label.append(label(((ViewGroup) view).getChildAt(i))).append(' ');
        }
        return label.toString().trim();
    }
}
