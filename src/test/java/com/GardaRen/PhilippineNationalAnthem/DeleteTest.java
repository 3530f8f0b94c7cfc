/*
 * Robolectric tests for the DELETE action of AudioCacheService, driven through ServiceHarness.
 * Each test starts from a real empty file at the URI's target path, recorded in the cache as
 * complete. It then checks whether the file still exists, the item's state and the broadcasts.
 */
package com.GardaRen.PhilippineNationalAnthem;

import static com.GardaRen.PhilippineNationalAnthem.ServiceHarness.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
    private static final String URI = "http://example.invalid/a.mp3";
    private final ServiceHarness harness = new ServiceHarness();
    private File file;

    @Before
    public void cacheFile() throws IOException {
        // Runs each AsyncTask's background work on the calling thread, so a delete finishes inside
        // harness.start and its result is visible right after.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        file = new File(harness.service.getTargetPath(URI));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        harness.service.setItemPath(URI, file.getPath());
        harness.service.setItemComplete(URI, true);
    }

    private void delete(String uri) {
        harness.start(ServiceHarness.action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
    }

    @Test
    public void deletesCachedFileAndKeepsItem() {
        delete(URI);

        assertFalse(file.exists());
        assertFalse(harness.service.isCached(URI));
        // The item stays in the cache. It is marked not cached and set to READY rather than
        // removed.
        assertEquals(CacheItem.Status.READY, harness.service.getStatus(URI));
        Intent deleted = harness.last("DELETED");
        assertEquals(URI, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void deletionFinishingAfterDestroyIsStillReported() {
        List<Runnable> queued = new ArrayList<>();
        // This executor only queues the background work. The test runs it by hand after onDestroy
        // to model a deletion that outlives the service.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        delete(URI);
        harness.service.onDestroy();
        queued.get(0).run();
        // Lets the loopers deliver the post-execute callback and the broadcast it causes.
        ServiceHarness.idle();

        assertFalse(file.exists());
        assertEquals(URI, harness.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void undeletableFileIsReportedWithItsPath() throws IOException {
        // Replacing the file with a non-empty directory of the same name makes File.delete fail
        // while the path still exists, so the delete must report failure.
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
        delete(URI);

        Intent error = harness.last("ERROR");
        assertEquals(harness.app.getString(R.string.unable_to_delete_file, file.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(file.getPath()));
        assertEquals(URI, error.getStringExtra(EXTRA + "FILE"));
        // A failed delete leaves the item marked as cached.
        assertTrue(harness.service.isCached(URI));
    }

    @Test
    public void goneFileOnlyResetsItemAndUncachedUriIsLeft() {
        // With the file already gone, the test expects the item to be reset and only a
        // STATUS_CHANGE to be sent, with no DELETED.
        assertTrue(file.delete());
        delete(URI);
        assertFalse(harness.service.isCached(URI));
        assertEquals(CacheItem.Status.READY, harness.service.getStatus(URI));
        assertEquals(Collections.singletonList("STATUS_CHANGE"), harness.names());

        harness.broadcasts.clear();
        // A URI never cached is not deleted, is not added as an entry, and causes no broadcast.
        assertFalse(harness.service.deleteCachedFile("http://example.invalid/other.mp3"));
        assertFalse(harness.service.contains("http://example.invalid/other.mp3"));
        assertTrue(harness.names().isEmpty());
    }
}
