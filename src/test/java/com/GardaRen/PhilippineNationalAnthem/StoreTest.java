/*
 * Robolectric tests of the audio cache store, used both through a client bound to the harness's
 * service and directly as a standalone AudioCacheMap. The bound tests set path, completion and
 * status for one URI and read them back. They also check that status changes reach both a listener
 * and the statuses the harness records, and that reads fall back to empty defaults after
 * onDestroy. The map tests cover creating items on set, naming target files under the app cache
 * directory, and a parcel round trip.
 */
package com.GardaRen.PhilippineNationalAnthem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Used only as a map key; the reserved .invalid domain cannot resolve.
     */
    private static final String URI = "http://example.invalid/a.mp3";
    private final ServiceHarness harness = new ServiceHarness();

    /**
     * The cast is unchecked because the binder's type parameter is erased at runtime.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheStore bind() {
        return ((ServiceBinder<AudioCacheStore>) harness.service.onBind(new Intent())).getService();
    }

    @Test
    public void boundClientChangesAndReadsItems() {
        AudioCacheStore store = bind();
        store.setItemPath(URI, "/x/a.mp3");
        store.setItemComplete(URI, true);
        // Progress and status are set in one call; the 40 is read back below through getProgress.
        store.setItemStatus(URI, 40, CacheItem.Status.DOWNLOADING);

        CacheItem item = store.getItem(URI);
        assertEquals("/x/a.mp3", item.getPath());
        assertTrue(item.isComplete());
        assertEquals(CacheItem.Status.DOWNLOADING, item.getStatus());
        assertEquals(40, item.getProgress());
        assertTrue(store.isCached(URI));
        assertEquals(CacheItem.Status.DOWNLOADING, store.getStatus(URI));
        assertEquals("/x/a.mp3", store.getFilePath(URI));
        // The temp path is the file path with ".tmp" appended, so "/x/a.mp3" gives "/x/a.mp3.tmp".
        assertEquals("/x/a.mp3.tmp", store.getTempPath(URI));
    }

    @Test
    public void statusChangesAreBroadcastAndToldToListener() {
        AudioCacheStore store = bind();
        List<String> heard = new ArrayList<>();
        store.setStatusListener((uri, status) -> heard.add(uri + " " + status));
        store.setStatus(URI, CacheItem.Status.READY);
        store.setItemStatus(URI, 5, CacheItem.Status.ERROR);
        // Pending work left by the two setters is run here, before the ordered lists are compared.
        ServiceHarness.idle();

        assertEquals(Arrays.asList(URI + " READY", URI + " ERROR"), heard);
        assertEquals(Arrays.asList("READY", "ERROR"), harness.statuses(URI));
    }

    @Test
    public void destroyedServiceGivesNeutralValues() {
        AudioCacheStore store = bind();
        store.setItemComplete(URI, true);
        // The store reference outlives the service, and the setStatus call after this must neither
        // throw nor recreate the item.
        harness.service.onDestroy();
        store.setStatus(URI, CacheItem.Status.READY);

        assertFalse(store.contains(URI));
        assertFalse(store.isCached(URI));
        assertEquals(CacheItem.Status.NONE, store.getStatus(URI));
        // Missing paths come back as empty strings, not null.
        assertEquals("", store.getFilePath(URI));
        assertEquals("", store.getCacheDirPath());
        assertEquals(CacheItem.Status.NONE, store.getItem(URI).getStatus());
    }

    @Test
    public void mapCreatesItemsOnSetAndNamesATargetForEachUri() {
        AudioCacheMap map = new AudioCacheMap();
        assertFalse(map.contains(URI));
        assertEquals(CacheItem.Status.NONE, map.getStatus(URI));
        assertEquals("", map.getFilePath(URI));
        // Getters on an unknown URI return defaults without creating it; a setter such as
        // setProgress adds the item.
        map.setProgress(URI, 3);
        assertTrue(map.contains(URI));
        assertFalse(map.isCached(URI));

        File dir = new File(map.getCacheDirPath());
        assertTrue(dir.getPath().startsWith(harness.app.getCacheDir().getPath()));
        // Target files lie directly in the cache directory, one per URI.
        assertEquals(dir, new File(map.getTargetPath("http://h/a?b")).getParentFile());
        // URIs that differ only in '?' versus '/' must still get distinct file names.
        assertNotEquals(map.getTargetPath("http://h/a?b"), map.getTargetPath("http://h/a/b"));
    }

    @Test
    public void parcelCarriesItemsButNotListener() {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemPath(URI, "/x/a.mp3");
        map.setItemComplete(URI, true);
        map.setItemStatus(URI, 100, CacheItem.Status.DOWNLOADED);
        map.setStatus("other", CacheItem.Status.QUEUED);
        List<String> heard = new ArrayList<>();
        map.setStatusListener((uri, status) -> heard.add(uri));

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setStatus(URI, CacheItem.Status.READY);

        // Changing the copy calls no listener, so the listener was not written into the parcel.
        assertTrue(heard.isEmpty());
        assertEquals("/x/a.mp3", copy.getFilePath(URI));
        assertTrue(copy.isCached(URI));
        assertEquals(100, copy.getItem(URI).getProgress());
        // An item made only by setStatus is carried over as well.
        assertEquals(CacheItem.Status.QUEUED, copy.getStatus("other"));
    }
}
