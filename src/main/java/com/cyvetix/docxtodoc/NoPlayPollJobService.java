/*
 * Hands the poll to a new thread because onStartJob runs on the main thread and the poll makes
 * blocking network calls.
 */
package com.cyvetix.docxtodoc;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The job (id 1) that UploadFileService schedules for paying users without Play services. It polls
 * off the main thread and asks to be rescheduled, with its linear back-off, while conversions are
 * still processing.
 */
public class NoPlayPollJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                jobFinished(params, PollService.pollConversions(NoPlayPollJobService.this, null));
            }
        }).start();
        // True keeps the job open until the thread calls jobFinished; true from onStopJob asks for
        // a retry.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
