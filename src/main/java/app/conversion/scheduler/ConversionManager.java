/*
 * Converts pending document jobs one at a time through FileConverter, records each result in
 * ConversionRepository, sends permission-guarded UI refresh broadcasts and schedules background
 * work with WorkManager. The constructor loads the history list once and sets up analytics.
 * processConversions builds a new repository and converter on each call, reloads the queued and
 * pending lists, and walks the pending list. It then enqueues a PollingWorker request whose delay
 * depends on the repository's two network flags. scheduleUpload is static, touches no instance
 * state and enqueues an UploadWorker request half a second out.
 */
package app.conversion.scheduler;

import android.content.Context;
import android.content.Intent;

import androidx.work.BackoffPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.conversion.converter.FileConverter;
import com.cyvetix.docxtodoc.model.ConversionCounter;
import com.cyvetix.docxtodoc.model.Conversion;
import com.cyvetix.docxtodoc.model.ConversionRepository;
import com.cyvetix.docxtodoc.model.ConversionUtils;
import com.cyvetix.docxtodoc.workers.PollingWorker;
import com.cyvetix.docxtodoc.workers.UploadWorker;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ConversionManager {
    private Context context;
    private ConversionRepository store;
    private FileConverter converter;
    private FirebaseAnalytics analytics;
    /**
     * Assigned only in the constructor and handed to removeJobIfNotCompleted on every loop pass;
     * processConversions never reloads it, so it holds what the repository returned when this
     * object was built.
     */
    private ArrayList<Conversion> history;
    private ArrayList<Conversion> queuedConversions;
    private ArrayList<Conversion> pendingConversions;

    public ConversionManager(Context context) {
        this.context = context;

        store = new ConversionRepository(context);
        history = store.getHistory();
        converter = new FileConverter(context);

        io.fabric.sdk.android.c.a(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Uses the no-argument WorkManager.getInstance(), which needs WorkManager to be initialised
     * before this runs; the "upload_worker" tag lets other code look up or cancel the request by
     * tag.
     */
    public static void scheduleUpload(){
        OneTimeWorkRequest queueWorkRequest =
                new OneTimeWorkRequest.Builder(UploadWorker.class)
                        .setInitialDelay(500, TimeUnit.MILLISECONDS)
                        .addTag("upload_worker")
                        .build();

        WorkManager.getInstance().enqueue(queueWorkRequest);
    }

    /**
     * Returns with nothing scheduled when no jobs are pending. A job left in the loop with a null
     * URI is marked failed. Polling is considered only after every job has been handled.
     */
    public void processConversions(){
        // These replace the instances made in the constructor, so each run reads the queued and
        // pending lists through a fresh repository.
        store = new ConversionRepository(context);
        converter = new FileConverter(context);
        queuedConversions = store.getQueued();
        pendingConversions = store.getPending();

        if(pendingConversions.size() == 0)
            return;

        for(int i = 0; i < pendingConversions.size(); i++){
            // The helper receives the index and the list itself; when it reports the job removed,
            // that index gets no conversion attempt, no status change and no broadcast.
            boolean jobRemoved = ConversionUtils.removeJobIfNotCompleted(context, i, pendingConversions, history);
            if(jobRemoved) continue;

            // The counter is reset once per job that reaches this point, not once per run.
            ConversionCounter.getInstance(context).setCount(0);

            String outputFolder = store.getOutputFolder();
            // a pending job without a URI is not converted and takes the failure path below
            boolean conversionSuccessful = pendingConversions.get(i).getUri() != null
                    && converter.convert(pendingConversions.get(i), outputFolder);

            // On success the status becomes 2 and the time is stamped before update and save, so
            // the saved record carries both.
            if(conversionSuccessful){
                pendingConversions.get(i).setStatus(2);
                pendingConversions.get(i).setTime(System.currentTimeMillis());
                store.update(pendingConversions.get(i));

                // A job that also appears in the queued list is not added to history here.
                if(!ConversionUtils.containsJob(queuedConversions, pendingConversions.get(i)))
                    store.addToHistory(pendingConversions.get(i));

                store.save(pendingConversions.get(i));

                Intent intent = new Intent("com.cyvetix.docxtodoc.ACTION_REFRESH_UI");
                intent.putExtra("intent_status", "conversion_start");
                // Only receivers holding the named permission get this broadcast.
                context.sendBroadcast(intent, "com.cyvetix.docxtodoc.PRIVATE");

                // When neither network flag is set, a second broadcast follows the first, so
                // receivers get both "conversion_start" and "slow_conversion_start".
                if(!store.isFastNetwork() && !store.isSlowNetwork()){
                    Intent slowIntent = new Intent("com.cyvetix.docxtodoc.ACTION_REFRESH_UI");
                    slowIntent.putExtra("intent_status", "slow_conversion_start");
                    context.sendBroadcast(slowIntent, "com.cyvetix.docxtodoc.PRIVATE");
                }
            } else {
                pendingConversions.get(i).setStatus(8);
                store.update(pendingConversions.get(i));
                store.save(pendingConversions.get(i));

                Intent intent = new Intent("com.cyvetix.docxtodoc.ACTION_REFRESH_UI");
                intent.putExtra("intent_status", "failed");
                context.sendBroadcast(intent, "com.cyvetix.docxtodoc.PRIVATE");
                // Only the failure path clears the busy flag.
                store.setBusy(false);

                // Analytics events are sent only for a missing URI; a conversion that fails with a
                // URI present logs nothing here.
                if(pendingConversions.get(i).getUri() == null){
                    CustomEvent nullFilePathEvent = new CustomEvent("Conversions")
                            .putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "URI null");
                    Answers.getInstance().logCustom(nullFilePathEvent);
                    analytics.logEvent("A_Conversions", ConversionUtils.buildBundle("Output", "Fail", "Failure_reason", "URI null"));

                    // Paid users get a second pair of events in addition to the general pair
                    // above.
                    if(store.isPaid()){
                        Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "URI null"));
                        analytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle("Output", "Fail", "Failure_reason", "URI null"));
                    }
                }
            }
        }

        // The poll is enqueued only when the repository reports no pending jobs after the loop;
        // otherwise nothing is scheduled.
        if(!store.hasPendingJobs()){
            // With either flag set, the first poll runs after 7 s; with linear backoff each retry
            // waits 10 s times the attempt count, so 10 s, 20 s, 30 s.
            if(store.isFastNetwork() || store.isSlowNetwork()) {
                OneTimeWorkRequest resultsWorkRequest =
                        new OneTimeWorkRequest.Builder(PollingWorker.class)
                                .setInitialDelay(7000, TimeUnit.MILLISECONDS)
                                .setBackoffCriteria(
                                        BackoffPolicy.LINEAR,
                                        10000,
                                        TimeUnit.MILLISECONDS
                                )
                                .addTag("polling")
                                .build();

                WorkManager.getInstance().enqueue(resultsWorkRequest);
            } else {
                // With neither flag set, the first poll waits 60 minutes, and retries back off
                // linearly in 15 s steps: 15 s, 30 s, 45 s.
                OneTimeWorkRequest resultsWorkRequest =
                        new OneTimeWorkRequest.Builder(PollingWorker.class)
                                .setInitialDelay(60, TimeUnit.MINUTES)
                                .setBackoffCriteria(
                                        BackoffPolicy.LINEAR,
                                        15000,
                                        TimeUnit.MILLISECONDS
                                )
                                .addTag("polling")
                                .build();

                WorkManager.getInstance().enqueue(resultsWorkRequest);
            }
        }
    }
}
