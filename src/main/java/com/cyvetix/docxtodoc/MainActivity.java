/*
 * Shows every stored conversion as one line of name and status text, read fresh from
 * PersistantStorage rather than from ConversionDataCenter. It also records whether Play services
 * are present, which UploadFileService reads later. The list is refreshed on each start and on
 * each refresh broadcast received while the activity is visible.
 */
package com.cyvetix.docxtodoc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;

/**
 * The launcher: lists the stored conversions with their status, and reloads the list whenever
 * the app broadcasts ACTION_REFRESH_UI.
 */
public class MainActivity extends AppCompatActivity {

    private PersistantStorage mPersistantStorage;
    private ArrayAdapter<String> mAdapter;

    /**
     * Runs on the main thread, so the reload can touch the adapter directly.
     */
    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadConversions();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPersistantStorage = new PersistantStorage(this);
        // UploadFileService chooses how to poll by this flag.
        mPersistantStorage.storePlayServicesAvailable(
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.conversions_list)).setAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only senders holding PERM_PRIVATE can reach this receiver. It is paired with onStop, so
        // it lives only while the activity is visible, and the reload right after it catches
        // anything that changed while the activity was stopped.
        registerReceiver(mRefreshReceiver, new IntentFilter(UploadFileService.ACTION_REFRESH_UI),
                UploadFileService.PERM_PRIVATE, null);
        loadConversions();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(mRefreshReceiver);
    }

    /**
     * Rebuilds the whole list in rowid order, reading the database on the main thread on every
     * call.
     */
    private void loadConversions() {
        mAdapter.clear();
        for (FileItem fileItem : mPersistantStorage.loadFileItems()) {
            mAdapter.add(fileItem.getFilename() + " - " + getString(getStatusText(fileItem.getFileStatus())));
        }
    }

    /**
     * Maps a stored status to its label; for example, 3 gives status_done and 0 gives
     * status_uploading.
     */
    private static int getStatusText(int fileStatus) {
        switch (fileStatus) {
            case 2:
                return R.string.status_converting;
            case 3:
                return R.string.status_done;
            case 8:
                return R.string.status_failed;
            default:
                return R.string.status_uploading;
        }
    }
}
