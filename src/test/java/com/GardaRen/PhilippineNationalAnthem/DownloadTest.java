/*
 * Robolectric tests for the DOWNLOAD action, served by a local HttpServer on a free loopback port.
 * Each test starts the service through ServiceHarness and then hands the FileDownloader Intent it
 * started to a real FileDownloader. The whole path from request to cache state and broadcasts
 * therefore runs for real. The shared request counter shows whether the server was contacted at
 * all.
 */
package com.GardaRen.PhilippineNationalAnthem;

import static com.GardaRen.PhilippineNationalAnthem.ServiceHarness.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final byte[] AUDIO = "ID3 not really audio".getBytes(StandardCharsets.UTF_8);
    private final ServiceHarness harness = new ServiceHarness();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html get an HTML body typed text/html with a charset. Every other
            // path gets AUDIO typed audio/mpeg.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes(StandardCharsets.UTF_8) : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The status is 200 only for .mp3 and .html paths. For example, base + "missing" gets
            // 404 even though the AUDIO bytes are still sent.
            exchange.sendResponseHeaders(path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void download(String uri, boolean overwrite) {
        // AUTOPLAY is always set to true here, so the DOWNLOADED broadcast can be checked for
        // passing it on.
        harness.start(ServiceHarness.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "OVERWRITE", overwrite).putExtra(EXTRA + "AUTOPLAY", true));
    }

    @Test
    public void downloadsNewUriIntoCache() throws IOException {
        String uri = base + "song.mp3";
        download(uri, false);
        harness.handOn(FileDownloader.class);

        // The item's STATUS_CHANGE broadcasts must come in exactly this order. QUEUED is sent
        // before FileDownloader even runs.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), harness.statuses(uri));
        assertEquals(uri, harness.last("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        Intent downloaded = harness.last("DOWNLOADED");
        assertEquals(harness.service.getFilePath(uri), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The cached file must hold exactly the bytes the server sent, which also proves the .tmp
        // file was renamed into place.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(harness.service.getFilePath(uri)).toPath()));
        assertTrue(harness.service.isCached(uri));
    }

    @Test
    public void cachedUriIsNotDownloadedAgainUntilItsFileIsGone() {
        String uri = base + "song.mp3";
        download(uri, false);
        harness.handOn(FileDownloader.class);

        download(uri, false);
        // A complete item whose file still exists is answered with ALREADY_IN_CACHE and status
        // READY, and no service is started.
        assertEquals(uri, harness.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.Status.READY, harness.service.getStatus(uri));
        assertNull(shadowOf(harness.app).getNextStartedService());

        assertTrue(new File(harness.service.getFilePath(uri)).delete());
        download(uri, false);
        harness.handOn(FileDownloader.class);
        assertTrue(new File(harness.service.getFilePath(uri)).exists());
        // Two requests: the first download and the one after the file was deleted. The
        // ALREADY_IN_CACHE call contacted nothing.
        assertEquals(2, requests.get());
    }

    @Test
    public void overwriteReplacesCachedFile() throws IOException {
        String uri = base + "song.mp3";
        download(uri, false);
        harness.handOn(FileDownloader.class);
        File file = new File(harness.service.getFilePath(uri));
        // Shrinking the file to one byte lets the next check prove that the overwrite fetched and
        // replaced it.
        Files.write(file.toPath(), new byte[]{1});

        download(uri, true);
        harness.handOn(FileDownloader.class);
        assertEquals(CacheItem.Status.DOWNLOADED, harness.service.getStatus(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void existingTargetIsCancelledWithoutFetching() throws IOException {
        String uri = base + "song.mp3";
        // The file is placed at getTargetPath without any cache entry, so FileDownloader's
        // existence check is what must stop the download.
        File target = new File(harness.service.getTargetPath(uri));
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), new byte[]{1});
        download(uri, false);
        harness.handOn(FileDownloader.class);

        assertEquals(CacheItem.Status.CANCELLED, harness.service.getStatus(uri));
        assertEquals(0, requests.get());
    }

    @Test
    public void nothingStartsWithoutNetwork() {
        ConnectivityManager manager = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the service must start nothing and must not even create an entry
        // for the URI.
        shadowOf(manager).setActiveNetworkInfo(null);
        download(base + "song.mp3", false);

        assertNull(shadowOf(harness.app).getNextStartedService());
        assertFalse(harness.service.contains(base + "song.mp3"));
    }

    @Test
    public void failedFetchesMarkErrorAndBroadcastMessage() {
        // Three failures: a path served with 404, a text/html response expected to be refused, and
        // a URI whose scheme URL cannot open, so it throws.
        for (String uri : new String[]{base + "missing", base + "page.html", "nohost://x"}) {
            harness.broadcasts.clear();
            download(uri, false);
            harness.handOn(FileDownloader.class);

            assertEquals(uri, CacheItem.Status.ERROR, harness.service.getStatus(uri));
            assertFalse(uri, harness.last("ERROR").getStringExtra(EXTRA + "FILE").isEmpty());
            // No file may be left at the item's path after a failed fetch.
            assertFalse(uri, new File(harness.service.getFilePath(uri)).exists());
        }
    }
}
