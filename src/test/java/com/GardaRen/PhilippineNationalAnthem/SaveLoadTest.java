/*
 * Robolectric tests for SAVE_CACHE and LOAD_CACHE. The service hands each command to
 * AudioCacheSaver or AudioCacheLoader, which ServiceHarness runs for real, so items go through the
 * Parcel file and back. DEFAULT_NAME is the file the tests expect to be used when no FILENAME is
 * given.
 */
package com.GardaRen.PhilippineNationalAnthem;

import static com.GardaRen.PhilippineNationalAnthem.ServiceHarness.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
    private static final String URI = "http://example.invalid/a.mp3";
    private static final String DEFAULT_NAME = "com.GardaRen.PhilippineNationalAnthem_cache.dat";
    private final ServiceHarness harness = new ServiceHarness();

    private void command(ServiceHarness target, String action, String filename) {
        target.start(ServiceHarness.action(action).putExtra(EXTRA + "FILENAME", filename));
    }

    private void saveItem(String filename) {
        // Gives one item known values (a path, complete, DOWNLOADED) before saving, so a later
        // load has something definite to compare.
        harness.service.setItemPath(URI, "/x/a.mp3");
        harness.service.setItemComplete(URI, true);
        harness.service.setStatus(URI, CacheItem.Status.DOWNLOADED);
        command(harness, "SAVE_CACHE", filename);
        harness.handOn(AudioCacheSaver.class);
    }

    @Test
    public void savesUnderGivenOrDefaultName() {
        saveItem("mine.dat");
        assertEquals("mine.dat", harness.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(harness.app.getFilesDir(), "mine.dat").length() > 0);

        command(harness, "SAVE_CACHE", null);
        harness.handOn(AudioCacheSaver.class);
        // A null FILENAME must fall back to DEFAULT_NAME, and the SAVED broadcast reports that
        // name.
        assertEquals(DEFAULT_NAME, harness.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(harness.app.getFilesDir(), DEFAULT_NAME).exists());
    }

    @Test
    public void newServiceLoadsSavedItemsAndSavesThemOnDestroy() {
        saveItem("mine.dat");
        // A second harness builds a separate service instance, so anything it holds after loading
        // can only have come from the file.
        ServiceHarness loader = new ServiceHarness();
        command(loader, "LOAD_CACHE", "mine.dat");
        loader.handOn(AudioCacheLoader.class);

        assertEquals("mine.dat", loader.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = loader.service.getItem(URI);
        assertEquals("/x/a.mp3", item.getPath());
        assertTrue(item.isComplete());
        assertEquals(CacheItem.Status.DOWNLOADED, item.getStatus());
        loader.service.setStatus(URI, CacheItem.Status.READY);
        ServiceHarness.idle();
        // Only the READY set after loading appears, so loading itself must not send a
        // STATUS_CHANGE for the item.
        assertEquals(Collections.singletonList("READY"), loader.statuses(URI));

        // Destroying the loaded service must start AudioCacheSaver with the same filename it
        // loaded from.
        loader.service.onDestroy();
        Intent save = shadowOf(harness.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("mine.dat", save.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void failedSaveAndMissingFileAreErrors() {
        // A directory under the save name makes the saver's FileOutputStream throw, so the save
        // ends in ERROR.
        assertTrue(new File(harness.app.getFilesDir(), "folder.dat").mkdirs());
        saveItem("folder.dat");
        assertEquals("", harness.last("ERROR").getStringExtra(EXTRA + "FILE"));

        harness.broadcasts.clear();
        command(harness, "LOAD_CACHE", "missing.dat");
        harness.handOn(AudioCacheLoader.class);
        // A missing file gives only ERROR, and the items already in memory stay as they were.
        assertEquals(Collections.singletonList("ERROR"), harness.names());
        assertTrue(harness.service.isCached(URI));
        assertEquals("/x/a.mp3", harness.service.getFilePath(URI));
    }
}
