/*
 * Checks that MainActivity lists each stored FileItem as its name and status text, and rebuilds
 * the list when a refresh broadcast arrives.
 */
package com.cyvetix.docxtodoc;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Test
    public void listsTheConversionsAndReloadsOnRefresh() throws Exception {
        FileItem item = queue(file("report.docx", "a"), "DOCX2DOC");
        MainActivity activity = openMain();
        ListAdapter list = ((ListView) activity.findViewById(R.id.conversions_list)).getAdapter();
        assertEquals("report.docx - Uploading", list.getItem(0));

        item.setFileStatus(3);
        storage.updateFileItem(item);
        // Sent with PERM_PRIVATE and delivered by the idle; a count of 1 afterwards shows the list
        // was replaced, not appended to.
        activity.sendBroadcast(new Intent(UploadFileService.ACTION_REFRESH_UI), UploadFileService.PERM_PRIVATE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getCount());
        assertEquals("report.docx - Done", list.getItem(0));
    }
}
