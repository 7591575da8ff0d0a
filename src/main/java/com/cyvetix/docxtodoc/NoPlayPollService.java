/*
 * Each alarm delivery polls every processing conversion once, on the IntentService worker thread,
 * which keeps the network calls off the main thread.
 */
package com.cyvetix.docxtodoc;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Started by the repeating alarm with request code 0 that UploadFileService sets when Play
 * services are missing; polls every processing conversion and cancels the alarm once none is left.
 */
public class NoPlayPollService extends IntentService {

    private static final String TAG = "ConversionApp";

    public NoPlayPollService() {
        super(TAG);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, NoPlayPollService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!PollService.pollConversions(this, null)) {
            // Matches the alarm by request code 0 and an intent for this class. Extras play no
            // part in the match, so an intent rebuilt without them still matches.
            PendingIntent pio = PendingIntent.getService(this, 0, newIntent(this), 0);
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pio);
        }
    }
}
