/*
 * Uploads every file queued in PersistantStorage's uploading list, one after another on the
 * IntentService worker thread, through SoapHelper.uploadFile, then hands each successful upload to
 * a polling mechanism that checks for the conversion result. A failed upload is marked with status
 * 8, dropped from the uploading list and announced with a "failed" ACTION_REFRESH_UI broadcast
 * limited to PERM_PRIVATE. A successful upload moves to the processing list and triggers a
 * "conversion_start" broadcast. Polling is then scheduled in one of two ways: a per-job
 * PollService alarm when Play Services is recorded as available, otherwise a JobScheduler job or a
 * NoPlayPollService alarm chosen by API level and paid state. mUploadingFiles and
 * mUploadingFileIndex are shared with onTaskRemoved, so that removing the task mid-upload marks
 * the current file failed.
 */
package com.cyvetix.docxtodoc;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class UploadFileService extends IntentService {

    private static final String TAG = "ConversionApp";
    public static final String ACTION_REFRESH_UI = "com.cyvetix.docxtodoc.ACTION_REFRESH_UI";
    public static final String PERM_PRIVATE = "com.cyvetix.docxtodoc.PRIVATE";
    private static final int RETRY_INTERVAL = 15000;  // 15 seconds
    private static final int RETRY_INTERVAL_PAID = 4000;  // 4 seconds
    private static final int RETRY_INTERVAL_STUCK_CONVERSIONS = 10 * 60 * 1000;  // 10 minutes
    /**
     * First poll delay for paid users without Play Services; the job below must run between 7000
     * and 8000 ms after scheduling.
     */
    private static final int WAIT_BEFORE_FIRST_CHECK = 7000;
    private static final int WAIT_BEFORE_FIRST_CHECK_FREE = 3600000;  // 1 hour
    private static final int STUCK_CONVERSION_CHECK_TIME = 10980000;  // 3 hours 3 minutes

    /**
     * Position of the file being uploaded in mUploadingFiles, the uploading list loaded when
     * onHandleIntent began, or -1 when no upload is running; onTaskRemoved reads both.
     */
    private int mUploadingFileIndex = -1;
    /**
     * Reloaded at the start of each onHandleIntent; onTaskRemoved indexes into it with
     * mUploadingFileIndex.
     */
    private ArrayList<FileItem> mUploadingFiles;

    public UploadFileService() {
        super(TAG);
        // If the process dies before onHandleIntent returns, the intent is delivered again, and
        // the uploads still queued in storage are retried.
        setIntentRedelivery(true);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, UploadFileService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Fabric must be initialised before the Crashlytics.log and Answers calls below.
        Fabric.with(this, new Crashlytics());

        PersistantStorage persistantStorage = new PersistantStorage(this);
        SoapHelper soapHelper = new SoapHelper(getApplicationContext());

        // Snapshot taken once before the loop; it only guards against inserting a job that was
        // already in the processing list when this run began.
        ArrayList<FileItem> processingFiles = persistantStorage.loadFileItemsProcessing();
        mUploadingFiles = persistantStorage.loadFileItemsUploading();

        // An empty uploading list makes the whole call a no-op.
        if (mUploadingFiles.size() > 0) {
            for (int i = 0; i < mUploadingFiles.size(); i ++) {
                // Resets the shared upload percent, so each file's progress starts from zero.
                ConversionDataCenter.get(this).setUploadPercent(0);

                Crashlytics.log("UploadFileService uploading file, filename: " + mUploadingFiles.get(i).getFilename());
                Crashlytics.log("UploadFileService uploading file, filesize: " + mUploadingFiles.get(i).getFileSize());

                // Timestamps and status go on the stored master entry found by job ID, not on the
                // uploading copy. The start time is only set when still zero, so a redelivered
                // intent keeps the first start time.
                FileItem fileItem = Utils.findFileItemByJobIdInArray(mUploadingFiles.get(i).getJobID(), persistantStorage.loadFileItems());
                if (fileItem != null && fileItem.getUploadStartedAt() == 0) {
                    fileItem.setUploadStartedAt(System.currentTimeMillis());
                    persistantStorage.updateFileItem(fileItem);
                }
                String token = FirebaseInstanceId.getInstance().getToken();
                // Set just before the blocking upload so onTaskRemoved knows which file to mark
                // failed.
                mUploadingFileIndex = i;
                // A null URI short-circuits, so uploadFile is never called for it.
                if (mUploadingFiles.get(i).getFileUri() == null || !soapHelper.uploadFile(mUploadingFiles.get(i), token)) {
                    mUploadingFiles.get(i).setFileStatus(8); // STATUS_FAILED
                    persistantStorage.updateFileItem(mUploadingFiles.get(i));
                    // Removing the item from the uploading list keeps the next intent from
                    // retrying it.
                    persistantStorage.deleteFileItemUploading(mUploadingFiles.get(i));
                    Intent failedIntent = new Intent(ACTION_REFRESH_UI);
                    failedIntent.putExtra("intent_status", "failed");
                    sendBroadcast(failedIntent, PERM_PRIVATE);

                    // Clears the in-process flag.
                    persistantStorage.storeFileInProcess(false);

                    // Only the null-URI case logs an Answers failure event; a false return from
                    // uploadFile logs none here.
                    if(mUploadingFiles.get(i).getFileUri() == null)
                    {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "URI null"));
                    }

                } else {
                    Crashlytics.log("UploadFileService upload complete, filename: " + mUploadingFiles.get(i).getFilename());

                    // The job is treated as failed if it is no longer stored or any stored entry is marked failed
                    boolean jobIDUnmatched = true;
                    boolean jobIDFailed = false;
                    ArrayList<FileItem> fileItemsAll = persistantStorage.loadFileItems();
                    for (int j = 0; j < fileItemsAll.size(); j++) {
                        if (!mUploadingFiles.get(i).getJobID().equals(fileItemsAll.get(j).getJobID()))
                            continue;
                        jobIDUnmatched = false;
                        if (fileItemsAll.get(j).getFileStatus() == 8) {
                            jobIDFailed = true;
                        }
                    }
                    // A job with no stored entry is handled like a failed one: it is only dropped
                    // from the uploading list.
                    if (jobIDUnmatched)
                        jobIDFailed = true;
                    if (!jobIDFailed) {
                        // Without a master entry the timing and status updates are skipped, but
                        // the job still moves to processing. Integer division truncates, e.g.
                        // start 1000000, now 1045500 gives 45 s.
                        if (fileItem != null) {
                            long currentTime = System.currentTimeMillis();
                            Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                    .putCustomAttribute("Upload time (sec)", (currentTime - fileItem.getUploadStartedAt()) / 1000));
                            fileItem.setConversionStartedAt(currentTime);
                            // Also set on the uploading copy because that value becomes the alarm
                            // request code below.
                            mUploadingFiles.get(i).setConversionStartedAt(currentTime);
                            // The status value 2 is written to the stored entry once the upload
                            // has been accepted.
                            fileItem.setFileStatus(2);
                            persistantStorage.updateFileItem(fileItem);
                        }
                        if (!Utils.isFileItemInArray(processingFiles, mUploadingFiles.get(i)))
                            persistantStorage.insertFileItemProcessing(mUploadingFiles.get(i));
                        String jobId = mUploadingFiles.get(i).getJobID();
                        // The long timestamp is narrowed to int by keeping its low 32 bits, e.g.
                        // 4294967297 becomes 1, so the request code below would be 2.
                        int fileItemId = (int) mUploadingFiles.get(i).getConversionStartedAt();

                        // Inserted into processing before being removed from uploading, so the job
                        // sits in at least one list throughout.
                        persistantStorage.deleteFileItemUploading(mUploadingFiles.get(i));
                        Intent conversionStartIntent = new Intent(ACTION_REFRESH_UI);
                        conversionStartIntent.putExtra("intent_status", "conversion_start");
                        sendBroadcast(conversionStartIntent, PERM_PRIVATE);
                        if (persistantStorage.loadPlayServicesAvailable()) {
                            Answers.getInstance().logCustom(new CustomEvent("Play Services").putCustomAttribute("FCM", "Yes"));
                            Intent pollIntent = PollService.newIntent(this);
                            pollIntent.putExtra("INTENT_ID", jobId);
                            // The job-specific request code keeps each job's alarm separate.
                            // FLAG_UPDATE_CURRENT refreshes the extras if a code repeats.
                            PendingIntent pi = PendingIntent.getService(
                                    this, fileItemId + 1, pollIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            // First fires about 3 h 3 min later and then roughly every 10 minutes.
                            // ELAPSED_REALTIME does not wake the device.
                            alarmManager
                                    .setInexactRepeating(
                                            AlarmManager.ELAPSED_REALTIME,
                                            SystemClock.elapsedRealtime() + STUCK_CONVERSION_CHECK_TIME,
                                            RETRY_INTERVAL_STUCK_CONVERSIONS,
                                            pi);
                        } else {
                            Answers.getInstance().logCustom(new CustomEvent("Play Services").putCustomAttribute("FCM", "No"));
                            PendingIntent pio;
                            AlarmManager alarmManager;
                            // JobScheduler needs API 21; older devices always use alarms.
                            if (Build.VERSION.SDK_INT >= 21) {
                                if(persistantStorage.loadSubscribed() || persistantStorage.areAllConversionsPurchased())
                                {
                                    JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                    // Fixed job id 1 means a new schedule replaces any pending
                                    // one, so only one NoPlayPollJobService job exists at a time.
                                    // Linear backoff from 4 s applies when the job asks to be
                                    // rescheduled.
                                    jobScheduler.schedule(
                                            new JobInfo.Builder(
                                                    1,
                                                    new ComponentName(
                                                            this,
                                                            NoPlayPollJobService.class))
                                                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                                                    .setMinimumLatency(WAIT_BEFORE_FIRST_CHECK)
                                                    .setOverrideDeadline(WAIT_BEFORE_FIRST_CHECK + 1000)
                                                    .setBackoffCriteria(RETRY_INTERVAL_PAID, JobInfo.BACKOFF_POLICY_LINEAR)
                                                    .setPersisted(true)
                                                    .build());
                                }
                                else
                                {
                                    // Request code 0 with no job extra means every file reuses the
                                    // same PendingIntent, so this alarm replaces any earlier
                                    // NoPlayPollService alarm rather than adding one.
                                    pio = PendingIntent.getService(this, 0, NoPlayPollService.newIntent(this), 0);
                                    alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    alarmManager
                                            .setInexactRepeating(
                                                    AlarmManager.ELAPSED_REALTIME,
                                                    SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK_FREE,
                                                    RETRY_INTERVAL,
                                                    pio);
                                }
                            } else {
                                // Below API 21 both branches use the same alarm and differ only in
                                // timing: free users start after 1 hour and repeat every 15 s,
                                // paid users start after 7 s and repeat every 4 s.
                                if (!persistantStorage.loadSubscribed() && !persistantStorage.areAllConversionsPurchased()) {
                                    pio = PendingIntent.getService(this, 0, NoPlayPollService.newIntent(this), 0);
                                    alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    alarmManager
                                            .setInexactRepeating(
                                                    AlarmManager.ELAPSED_REALTIME,
                                                    SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK_FREE,
                                                    RETRY_INTERVAL,
                                                    pio);
                                } else {
                                    pio = PendingIntent.getService(this, 0, NoPlayPollService.newIntent(this), 0);
                                    alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    alarmManager
                                            .setInexactRepeating(
                                                    AlarmManager.ELAPSED_REALTIME,
                                                    SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK,
                                                    RETRY_INTERVAL_PAID,
                                                    pio);
                                }
                            }
                        }
                        // Free users get an extra broadcast after conversion_start.
                        if (!persistantStorage.loadSubscribed() && !persistantStorage.areAllConversionsPurchased()) {
                            Intent slowConversionIntent = new Intent(ACTION_REFRESH_UI);
                            slowConversionIntent.putExtra("intent_status", "slow_conversion_start");
                            sendBroadcast(slowConversionIntent, PERM_PRIVATE);
                        }
                    } else
                        persistantStorage.deleteFileItemUploading(mUploadingFiles.get(i));
                }

                // Cleared after every file so that a task removal between files changes nothing.
                mUploadingFileIndex = -1;
            }
        }
    }

    // Service kill
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Any exception during cleanup is swallowed so that stopSelf is still reached.
        try {
            if(mUploadingFileIndex != -1) {
                PersistantStorage persistantStorage = new PersistantStorage(this);
                // Mirrors the failed-upload path (status 8, leave uploading list, clear in-process
                // flag) but sends no UI broadcast.
                mUploadingFiles.get(mUploadingFileIndex).setFileStatus(8); // STATUS_FAILED
                persistantStorage.updateFileItem(mUploadingFiles.get(mUploadingFileIndex));
                persistantStorage.deleteFileItemUploading(mUploadingFiles.get(mUploadingFileIndex));

                persistantStorage.storeFileInProcess(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Task removed"));
            }
        } catch (Exception e) {
            // Do nothing
        } finally {
            // Runs whether or not the cleanup succeeded.
            stopSelf();
        }
    }
}
