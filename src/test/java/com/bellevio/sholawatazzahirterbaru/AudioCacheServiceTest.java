/*
 * Exercises AudioCacheService end to end against a local HTTP server. Paths ending .mp3 return
 * SONG as audio/mpeg, and others return a small HTML page as text/html. Paths under /missing
 * answer 404, and paths under /slow stall after the first four bytes until the slow latch is
 * released. Each test gets a newly created service from AudioCacheServiceExample.start and checks
 * the store state, the files on disk and the broadcasts Robolectric records.
 */
package com.bellevio.sholawatazzahirterbaru;

import static com.bellevio.sholawatazzahirterbaru.AudioCacheServiceExample.PACKAGE;
import static com.bellevio.sholawatazzahirterbaru.AudioCacheServiceExample.intent;
import static com.bellevio.sholawatazzahirterbaru.AudioCacheServiceExample.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bellevio.sholawatazzahirterbaru.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Any body of at least four bytes works, because the handler always writes the first four
     * bytes separately.
     */
    private static final byte[] SONG = "ID3 not really audio".getBytes();

    /**
     * Released only by the cancellation test; until then a /slow request holds its server thread.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final boolean song = exchange.getRequestURI().getPath().endsWith(".mp3");
            final byte[] body = song ? SONG : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", song ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                // Writing and flushing four bytes first lets the client create a non-empty file
                // before a /slow request stalls.
                out.write(body, 0, 4);
                out.flush();
                if(exchange.getRequestURI().getPath().startsWith("/slow")) slow.await();
                out.write(body, 4, body.length - 4);
            } catch(InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        service = AudioCacheServiceExample.start().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Robolectric keeps every broadcast sent during the test, so this returns the latest one with
     * the given AudioCache action, or null if there was none.
     */
    private static Intent lastBroadcast(String action) {
        Intent last = null;
        for(Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if(intent.getAction().equals(PACKAGE + "AudioCache.broadcast." + action)) last = intent;
        }
        return last;
    }

    /**
     * send settles, so the whole download and its broadcasts have finished when this returns.
     */
    private String download(String name) throws Exception {
        send(service, intent("DOWNLOAD=" + base + name));
        return base + name;
    }

    @Test
    public void downloadWritesFileAndRepeatIsAlreadyInCache() throws Exception {
        final String uri = download("song.mp3");
        assertEquals(ItemStatus.DOWNLOADED, service.getItemStatus(uri));
        assertTrue(service.isCached(uri));
        assertEquals("song.mp3", service.getItemFileName(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemFilePath(uri)).toPath()));
        assertEquals(service.getItemFilePath(uri), lastBroadcast("DOWNLOADED").getStringExtra(PACKAGE + "extra.TO_PATH"));

        // A second request for a downloaded URI must start no service. It only announces
        // ALREADY_IN_CACHE and leaves the item READY.
        download("song.mp3");
        assertEquals(uri, lastBroadcast("ALREADY_IN_CACHE").getStringExtra(PACKAGE + "extra.FROM_URI"));
        assertEquals(ItemStatus.READY, service.getItemStatus(uri));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void failedDownloadLeavesErrorAndBroadcastsMessageWithItem() throws Exception {
        // missing.mp3 gets a 404 and page.html is served as text/html; each is expected to end in
        // ERROR with no file left behind.
        for(String name : new String[] {"missing.mp3", "page.html"}) {
            final String uri = download(name);
            assertEquals(ItemStatus.ERROR, service.getItemStatus(uri));
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getItemFilePath(uri)).exists());
            final Intent error = lastBroadcast("ERROR");
            // AudioCache's ERROR broadcast names the item in extra.FILE, unlike FileDownloader's
            // broadcasts, which use FROM_URI.
            assertEquals(uri, error.getStringExtra(PACKAGE + "extra.FILE"));
            assertTrue(error.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE").length() > 0);
        }
    }

    @Test
    public void deleteRemovesFileAndLeavesItemReady() throws Exception {
        final String uri = download("song.mp3");
        final File file = new File(service.getItemFilePath(uri));

        send(service, intent("DELETE=" + uri));
        assertFalse(file.exists());
        assertEquals(ItemStatus.READY, service.getItemStatus(uri));
        assertFalse(service.isCached(uri));
        assertEquals(uri, lastBroadcast("DELETED").getStringExtra(PACKAGE + "extra.FROM_URI"));

        // A delete that finishes after the service is destroyed
        final String other = download("other.mp3");
        final File otherFile = new File(service.getItemFilePath(other));
        // Anything deleteItem posts to the main looper runs only after onDestroy, at the idle
        // below. The test still expects the file to be gone and the DELETED broadcast to be sent.
        service.deleteItem(other);
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(otherFile.exists());
        assertEquals(other, lastBroadcast("DELETED").getStringExtra(PACKAGE + "extra.FROM_URI"));
    }

    @Test
    public void savedCacheLoadsIntoFreshService() throws Exception {
        final String uri = download("song.mp3");
        // A load of the file being saved starts only once the save is done
        service.onStartCommand(intent("SAVE_CACHE=songs.dat"), 0, 1);
        service.onStartCommand(intent("LOAD_CACHE=songs.dat"), 0, 2);
        final Intent saver = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        // Running the saver by hand and then settling lets the held load start and finish.
        Robolectric.buildService(AudioCacheSaver.class, saver).create().startCommand(0, 1);
        AudioCacheServiceExample.settle();
        assertEquals("songs.dat", lastBroadcast("SAVED").getStringExtra(PACKAGE + "extra.FILENAME"));
        assertEquals("songs.dat", lastBroadcast("LOADED").getStringExtra(PACKAGE + "extra.FILENAME"));
        service.onDestroy();

        // A new service begins with an empty store, so it can get the downloaded item back only
        // from songs.dat.
        final AudioCacheService fresh = AudioCacheServiceExample.start().get();
        send(fresh, intent("LOAD_CACHE=songs.dat"));
        assertEquals("songs.dat", lastBroadcast("LOADED").getStringExtra(PACKAGE + "extra.FILENAME"));
        assertTrue(fresh.isCached(uri));
        assertEquals(ItemStatus.DOWNLOADED, fresh.getItemStatus(uri));
        assertEquals(fresh.createFilePath(uri), fresh.getItemFilePath(uri));
    }

    @Test
    public void loadOfMissingFileIsCancelled() throws Exception {
        // The missing file must show up as AudioCache's CANCELLED broadcast carrying the file
        // name, with no LOADED broadcast.
        send(service, intent("LOAD_CACHE=absent.dat"));
        assertEquals("absent.dat", lastBroadcast("CANCELLED").getStringExtra(PACKAGE + "extra.FILENAME"));
        assertNull(lastBroadcast("LOADED"));
    }

    @Test
    public void downloaderDestroyedMidTransferCancelsAndRemovesPartialFile() throws Exception {
        final String uri = base + "slow.mp3";
        // Started without settle so the test can run FileDownloader itself and stop it partway.
        service.onStartCommand(intent("DOWNLOAD=" + uri), 0, 1);
        final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        final File file = new File(service.getItemFilePath(uri));
        // Waits up to 500 tries of 10 ms, about five seconds, for the first four bytes to reach
        // the file.
        for(int i = 0; file.length() == 0 && i < 500; i++) Thread.sleep(10);

        // Destroy must come before the latch is released. Otherwise the rest of the body could be
        // read before the flag is set, and the download would finish as DOWNLOADED.
        downloader.destroy();
        slow.countDown();
        // Idling the main looper delivers the downloader's CANCELLED broadcast to the service once
        // the worker has sent it.
        for(int i = 0; service.getItemStatus(uri) != ItemStatus.CANCELLED && i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ItemStatus.CANCELLED, service.getItemStatus(uri));
        assertFalse(file.exists());
    }

    @Test
    public void boundClientHearsStatusChanges() throws Exception {
        final CacheStore store = (CacheStore)((LocalBinder<?>)service.onBind(new Intent())).getService();
        final List<ItemStatus> heard = new ArrayList<>();
        store.setListener((filename, status) -> heard.add(status));

        download("song.mp3");
        // A fresh download must report exactly these three status changes, in this order.
        assertEquals(List.of(ItemStatus.QUEUED, ItemStatus.DOWNLOADING, ItemStatus.DOWNLOADED), heard);
    }

    @Test
    public void downloadOfEmptyUriStartsNothing() {
        // An empty URI must be refused at once, starting no service and sending no STATUS_CHANGE
        // broadcast.
        assertFalse(service.downloadItem("", false, false));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertNull(lastBroadcast("STATUS_CHANGE"));
    }
}
