/*
 * Checks three ways an uploaded job is polled until it ends: NoPlayPollService run directly,
 * PollService run from its alarm when Play services are marked available, and NoPlayPollJobService
 * for all-conversions owners. Each test queues a file, uploads it to the local ConversionServer,
 * then runs the poll.
 */
package com.cyvetix.docxtodoc;

import android.app.job.JobScheduler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowJobService;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PollTest extends AppTestBase {

    /**
     * The end state of any finished poll: the stored statuses, an empty processing list, a cleared
     * in-process flag and a last refresh broadcast without intent_status.
     */
    private void assertPolled(FileItem item, int status, String conversionStatus) {
        assertEquals(status, stored(item).getFileStatus());
        assertEquals(conversionStatus, stored(item).getConversionStatus());
        assertTrue(storage.loadFileItemsProcessing().isEmpty());
        assertFalse(storage.loadFileInProcess());
        assertEquals(null, statuses().get(statuses().size() - 1));
    }

    @Test
    public void freePollOfADoneJobEndsItAndItsAlarm() throws Exception {
        FileItem item = queue(file("report.docx", "a"), "DOCX2DOC");
        upload();

        runService(NoPlayPollService.class, NoPlayPollService.newIntent(app));

        assertPolled(item, 3, "DONE");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void pollOfAJobTheServerLostFailsItAndEndsItsAlarm() throws Exception {
        storage.storePlayServicesAvailable(true);
        FileItem item = queue(file("report.docx", "a"), "DOCX2DOC");
        upload();
        // The file goes before its folder because File.delete does not remove a folder that is not
        // empty.
        new File(SERVER_FOLDER, item.getJobID() + "/report.docx").delete();
        new File(SERVER_FOLDER, item.getJobID()).delete();

        runService(PollService.class, alarmIntent());

        assertPolled(item, 8, "FAILED");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void paidPollJobRunsUntilNoConversionIsLeft() throws Exception {
        storage.storeAllConversionsPurchase(true);
        FileItem item = queue(file("scan.pdf", "a"), "PDF2DOC");
        upload();
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());

        // While the server is down the job asks to be rescheduled and the file stays in process;
        // after a restart on the same port the next run finishes it.
        server.stop();
        assertTrue(runJob().getIsRescheduleNeeded());
        assertTrue(storage.loadFileInProcess());

        startServer();
        assertFalse(runJob().getIsRescheduleNeeded());
        assertPolled(item, 3, "DONE");
    }

    /**
     * onStartJob returning true means the work goes on asynchronously, so this waits up to 200 ×
     * 50 ms, ten seconds, for jobFinished.
     */
    private ShadowJobService runJob() throws InterruptedException {
        NoPlayPollJobService service = Robolectric.buildService(NoPlayPollJobService.class).create().get();
        assertTrue(service.onStartJob(null));
        ShadowJobService shadow = shadowOf(service);
        for (int i = 0; i < 200 && !shadow.getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadow.getIsJobFinished());
        return shadow;
    }
}
