/*
 * Shared setup for the Robolectric tests. Before each test it starts the Firebase provider, clears
 * the owned SKUs, opens PersistantStorage on the test application and starts ConversionServer;
 * after each test it stops the server. Helpers build files and share intents, queue items as an
 * upload expects them, and run IntentServices on the calling thread. Others read back broadcasts,
 * alarms and stored items.
 */
package com.cyvetix.docxtodoc;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import conversionserver.ConversionServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does at start-up (the Firebase provider), an empty store, and the conversion server
 * stand-in on the address of the app's setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Product IDs that the IabHelper in stubs prices at $2.99 and $9.99; tests pass them to
     * setOwnedSkus.
     */
    static final String SKU_FAST = "com.cyvetix.docxtodoc.lifetime";
    static final String SKU_ALL = "com.cyvetix.docxtodoc.businessextension";
    /**
     * Relative to the working directory; tests read uploaded files at jobID/filename and the
     * purchases log here.
     */
    static final File SERVER_FOLDER = new File("target/conversion-server");

    Application app;
    PersistantStorage storage;
    ConversionServer server;

    @Before
    public void startApp() throws IOException {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.cyvetix.docxtodoc.firebaseinitprovider");
        // Owned SKUs are static in IabHelper, so they are cleared here to keep one test's
        // purchases from carrying into the next.
        IabHelper.setOwnedSkus();
        app = RuntimeEnvironment.getApplication();
        storage = new PersistantStorage(app);
        startServer();
    }

    void startServer() throws IOException {
        // The port comes from the conversion_server_url resource, so the app's requests reach this
        // server; PollTest calls this again to restart it.
        server = ConversionServer.start(Uri.parse(app.getString(R.string.conversion_server_url)).getPort(), SERVER_FOLDER);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A file on this device with the given name and text. */
    Uri file(String name, String text) throws IOException {
        // Written to the app cache dir, so a second call with the same name overwrites the earlier
        // file.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return Uri.fromFile(file);
    }

    /** The intent of the share sheet, which hands the shared files on as ClipData. */
    static Intent share(Uri... uris) {
        Intent intent = new Intent(uris.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        // Needs at least one URI: an empty array throws ArrayIndexOutOfBoundsException here.
        ClipData clipData = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clipData.addItem(new ClipData.Item(uris[i]));
        }
        intent.setClipData(clipData);
        return intent;
    }

    /** MainActivity as the launcher icon opens it. */
    static MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** An item queued for upload as startFileUpload leaves it. */
    FileItem queue(Uri uri, String conversionType) {
        FileItem fileItem = new FileItem();
        // The item goes into both the full list and the upload list, and the in-process flag is
        // set. A null uri keeps the URI null with a placeholder name, for the missing-file case.
        fileItem.setFileStatus(1);
        fileItem.setJobID(UUID.randomUUID().toString());
        fileItem.setFileUri(uri == null ? null : uri.toString());
        fileItem.setFilename(uri == null ? "missing.docx" : uri.getLastPathSegment());
        fileItem.setInputExtension("docx");
        fileItem.setConversionType(conversionType);
        fileItem.setLocalConversionType(conversionType);
        storage.insertFileItem(fileItem);
        storage.insertFileItemUploading(fileItem);
        storage.storeFileInProcess(true);
        return fileItem;
    }

    static void runService(Class<? extends IntentService> service, Intent intent) {
        // handleIntent calls onHandleIntent on the calling thread, so the service's work is done
        // when this returns.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    void upload() {
        runService(UploadFileService.class, UploadFileService.newIntent(app));
    }

    /** The intent_status of each ACTION_REFRESH_UI broadcast so far. */
    List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        // Covers every broadcast since the test began or since the last clearBroadcastIntents; a
        // refresh broadcast without the extra adds null.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (UploadFileService.ACTION_REFRESH_UI.equals(intent.getAction())) {
                statuses.add(intent.getStringExtra("intent_status"));
            }
        }
        return statuses;
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    Intent alarmIntent() {
        // Throws NullPointerException when no alarm is scheduled; otherwise gives the intent saved
        // in the next alarm's PendingIntent.
        return shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
    }

    FileItem stored(FileItem fileItem) {
        // Reloads by job ID from storage, so it shows what the app saved rather than the test's
        // own object.
        return Utils.findFileItemByJobIdInArray(fileItem.getJobID(), storage.loadFileItems());
    }
}
