/*
 * Two entry points share one poll. The alarm-driven onHandleIntent here polls a single job, while
 * the no-Play services call pollConversions for all jobs. The poll updates storage and broadcasts
 * a refresh, and its result decides whether the caller keeps polling.
 */
package com.cyvetix.docxtodoc;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Started by the repeating alarm that UploadFileService sets for one job when Play services are
 * available; the extra "INTENT_ID" holds that job's ID. Once the job has finished its alarm is
 * cancelled.
 */
public class PollService extends IntentService {

    private static final String TAG = "ConversionApp";

    public PollService() {
        super(TAG);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, PollService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without the extra, jobId is null and every processing job is polled.
        String jobId = intent.getStringExtra("INTENT_ID");
        if (!pollConversions(this, jobId)) {
            // Searched among all items, not the processing table, because pollConversions has
            // already removed a finished job from the latter.
            FileItem fileItem = Utils.findFileItemByJobIdInArray(jobId, new PersistantStorage(this).loadFileItems());
            // The cast keeps only the low 32 bits of the start time, so the cancel matches only an
            // alarm whose request code came from the same cast.
            if (fileItem != null) {
                // The request code UploadFileService gave this job's alarm.
                PendingIntent pi = PendingIntent.getService(this, (int) fileItem.getConversionStartedAt() + 1,
                        newIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);
                ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            }
        }
    }

    /**
     * Asks the server about each processing conversion, or only the one with jobId when it is not
     * null. A finished one gets its final status (3 done, 8 failed) among all items and leaves the
     * processing table. When no processing item is left, the in-process flag is cleared. Returns
     * whether any of the conversions asked about is still processing.
     */
    static boolean pollConversions(Context context, String jobId) {
        PersistantStorage persistantStorage = new PersistantStorage(context);
        SoapHelper soapHelper = new SoapHelper(context);
        boolean left = false;

        for (FileItem processing : persistantStorage.loadFileItemsProcessing()) {
            if (jobId != null && !jobId.equals(processing.getJobID())) {
                continue;
            }
            // A null status, when the server cannot be reached, counts as still running, so the
            // job is asked about again next time.
            String status = soapHelper.getConversionStatus(processing.getJobID());
            if (!SoapHelper.STATUS_DONE.equals(status) && !SoapHelper.STATUS_FAILED.equals(status)) {
                left = true;
                continue;
            }
            // Reloads all items for each finished job; an item missing there is still removed from
            // the processing table.
            FileItem fileItem = Utils.findFileItemByJobIdInArray(processing.getJobID(), persistantStorage.loadFileItems());
            if (fileItem != null) {
                fileItem.setFileStatus(SoapHelper.STATUS_DONE.equals(status) ? 3 : 8);
                fileItem.setConversionStatus(status);
                persistantStorage.updateFileItem(fileItem);
            }
            persistantStorage.deleteFileItemProcessing(processing);
        }

        // Checked on the table after the loop, so when a jobId is given the flag stays set while
        // other jobs are still processing.
        if (persistantStorage.loadFileItemsProcessing().isEmpty()) {
            persistantStorage.storeFileInProcess(false);
        }
        // Sent after every poll, even when nothing changed; only receivers holding PERM_PRIVATE
        // get it.
        context.sendBroadcast(new Intent(UploadFileService.ACTION_REFRESH_UI), UploadFileService.PERM_PRIVATE);
        return left;
    }
}
