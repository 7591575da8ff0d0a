/*
 * Runs UploadFileService on items from AppTestBase.queue and checks what it leaves behind: the
 * file on the conversion server, stored statuses and lists, refresh broadcasts, and the poll it
 * schedules. That poll depends on Play services and on purchases. The last test sets the service's
 * private fields by reflection to put it partway through a two-file upload.
 */
package com.cyvetix.docxtodoc;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadFileServiceTest extends AppTestBase {

    @Test
    public void freeUploadStartsTheConversionAndTheSlowPoll() throws Exception {
        FileItem item = queue(file("report.docx", "hello"), "DOCX2DOC");

        upload();

        assertEquals(2, stored(item).getFileStatus());
        assertEquals(item.getJobID(), storage.loadFileItemsProcessing().get(0).getJobID());
        assertTrue(storage.loadFileItemsUploading().isEmpty());
        // The uploaded bytes are stored on the server in a folder named by the job ID, under the
        // file's own name.
        assertEquals("hello", new String(Files.readAllBytes(new File(SERVER_FOLDER, item.getJobID() + "/report.docx").toPath()), "UTF-8"));
        assertEquals(Arrays.asList("conversion_start", "slow_conversion_start"), statuses());
        assertEquals(NoPlayPollService.class.getName(), alarmIntent().getComponent().getClassName());
    }

    /**
     * Only the latest broadcast is checked, since earlier ones in the same test can carry other
     * statuses.
     */
    private void assertFailed(FileItem item) {
        assertEquals(8, stored(item).getFileStatus());
        assertTrue(storage.loadFileItemsUploading().isEmpty());
        assertTrue(storage.loadFileItemsProcessing().isEmpty());
        assertFalse(storage.loadFileInProcess());
        assertEquals("failed", statuses().get(statuses().size() - 1));
    }

    @Test
    public void uploadsWithoutAFileOrAServerFail() throws Exception {
        FileItem withoutUri = queue(null, "DOCX2DOC");
        upload();
        assertFailed(withoutUri);

        // The item without a URI has already left the upload list, so only the second item meets
        // the stopped server.
        server.stop();
        FileItem serverDown = queue(file("report.docx", "hello"), "DOCX2DOC");
        upload();
        assertFailed(serverDown);
    }

    @Test
    public void playServicesAndPaidUsersArePolledSooner() throws Exception {
        // With Play services the poll is an alarm to PollService carrying the job ID as INTENT_ID.
        storage.storePlayServicesAvailable(true);
        FileItem item = queue(file("report.docx", "a"), "DOCX2DOC");
        upload();
        assertEquals(PollService.class.getName(), alarmIntent().getComponent().getClassName());
        assertEquals(item.getJobID(), alarmIntent().getStringExtra("INTENT_ID"));

        // Without Play services but with the all-conversions purchase, a JobScheduler job with ID
        // 1 runs NoPlayPollJobService, and no slow_conversion_start is sent. Clearing broadcasts
        // first keeps the first upload's statuses out of the list.
        storage.storePlayServicesAvailable(false);
        storage.storeAllConversionsPurchase(true);
        shadowOf(app).clearBroadcastIntents();
        queue(file("scan.pdf", "b"), "PDF2DOC");
        upload();
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(1, job.getId());
        assertEquals(NoPlayPollJobService.class.getName(), job.getService().getClassName());
        assertEquals(Arrays.asList("conversion_start"), statuses());
    }

    @Test
    public void removingTheTaskDuringTheSecondUploadFailsThatFile() throws Exception {
        FileItem first = queue(file("first.docx", "a"), "DOCX2DOC");
        FileItem second = queue(file("second.docx", "b"), "DOCX2DOC");
        // Created but never handed an intent, so onHandleIntent does not run; the fields below and
        // the removed first item recreate its state at index 1.
        UploadFileService service = Robolectric.buildService(UploadFileService.class).create().get();
        // As onHandleIntent leaves things while it uploads the second file: the first is done.
        ReflectionHelpers.setField(service, "mUploadingFiles", storage.loadFileItemsUploading());
        ReflectionHelpers.setField(service, "mUploadingFileIndex", 1);
        storage.deleteFileItemUploading(first);

        // Only the file at the current index fails. The first keeps the status queue gave it, and
        // the in-process flag is cleared.
        service.onTaskRemoved(null);

        assertEquals(1, stored(first).getFileStatus());
        assertEquals(8, stored(second).getFileStatus());
        assertTrue(storage.loadFileItemsUploading().isEmpty());
        assertFalse(storage.loadFileInProcess());
    }
}
