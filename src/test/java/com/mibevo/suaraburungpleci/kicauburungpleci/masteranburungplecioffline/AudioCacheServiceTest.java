/*
 * Runs AudioCacheService end to end with JUnit and Robolectric. setUp fills TONE and serves it
 * from three paths on a free local port. Each test sends AudioCache.action intents through
 * onStartCommand, and runNext takes the service the cache asked Robolectric to start and runs it
 * with a parcelled copy of its intent. await polls the cache's state while idling the main looper,
 * and sent finds the broadcasts that came out. The server threads share TONE, the release latch
 * and the last Accept header with the test thread.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs AudioCacheService with the services it starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader) against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the cache uses.
     */
    private static final String P = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.";
    /**
     * 20000 bytes are sent as 20 pieces of 1000, so a download that drops or shifts any piece
     * fails the byte comparison.
     */
    private static final byte[] TONE = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the slow reply after its first piece until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Written by a server thread and read by the test thread, hence volatile.
     */
    private volatile String accept;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TONE.length; i++)
            TONE[i] = (byte) (i * 7);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", ex -> reply(ex, "audio/wav", TONE, false));
        // The same bytes as the audio path, so only the HTML content type can cause the refusal.
        server.createContext("/page.html", ex -> reply(ex, "text/html; charset=UTF-8", TONE, false));
        server.createContext("/slow.wav", ex -> reply(ex, "audio/wav", TONE, true));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Frees any handler still held on the slow path before the server stops.
        release.countDown();
        server.stop(0);
    }

    /** Sends the body in 1000-byte pieces; a slow reply waits for release after the first. */
    private void reply(HttpExchange ex, String type, byte[] body, boolean slow) throws IOException {
        accept = ex.getRequestHeaders().getFirst("Accept");
        ex.getResponseHeaders().set("Content-Type", type);
        // Declares the full length up front, so the client knows the size before any piece
        // arrives.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            // The body length must be a multiple of 1000, or the last write would run past the
            // array.
            for (int i = 0; i < body.length; i += 1000) {
                out.write(body, i, 1000);
                out.flush();
                // Only after the first piece, waiting at most 10 seconds.
                if (slow && i == 0)
                    release.await(10, TimeUnit.SECONDS);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private static Intent command(String action, String url) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url);
    }

    /** Runs the service the cache asked for last, with its intent sent through a parcel as IPC does. */
    private <T extends Service> ServiceController<T> runNext(Class<T> cls) {
        Intent sent = shadowOf(app).getNextStartedService();
        // Fails if the cache started a different service.
        assertEquals(cls.getName(), sent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        // Writing and reading the intent back makes its extras go through a parcel, as they would
        // between processes.
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Lets the copied intent unparcel the app's own Parcelable extras.
        intent.setExtrasClassLoader(cls.getClassLoader());
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 seconds, with each round running main-looper work
        // such as broadcasts and state updates.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent sent(String action) {
        // Keeps the last matching broadcast, or returns null when none was sent.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((P + action).equals(intent.getAction()))
                found = intent;
        return found;
    }

    private String download(AudioCacheService service, String url) throws InterruptedException {
        service.onStartCommand(command("DOWNLOAD", url), 0, 1);
        runNext(FileDownloader.class);
        // Returns only after the state reaches DOWNLOADED, so the path's file is complete.
        await(() -> service.getState(url) == CacheState.DOWNLOADED);
        return service.getPath(url);
    }

    @Test
    public void downloadCachesFileOnceThenAnswersAlreadyInCache() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/tone.wav";
        String path = download(service, url);

        // The downloader must ask the server for audio.
        assertEquals("audio/*", accept);
        assertEquals(service.getDirectory(), new File(path).getParent());
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.getItem(url).downloaded);
        assertEquals(path, sent("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

        // The same URL again must start no service and answer from the cache with the same path.
        service.onStartCommand(command("DOWNLOAD", url), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(path, sent("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/page.html";
        service.onStartCommand(command("DOWNLOAD", url), 0, 1);
        runNext(FileDownloader.class);
        await(() -> service.getState(url) == CacheState.ERROR);

        assertNotNull(sent("AudioCache.broadcast.ERROR"));
        // A refused download must leave neither a cached flag nor a file at its path.
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void deleteRemovesFileAndClearsFlag() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/tone.wav";
        String path = download(service, url);

        // A delete needs no extra service, so nothing is run with runNext.
        service.onStartCommand(command("DELETE", url), 0, 2);
        await(() -> !service.isCached(url));
        assertFalse(new File(path).exists());
        // After a delete the item remains known, in state READY.
        assertEquals(CacheState.READY, service.getState(url));
        assertEquals(path, sent("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));

        // a delete that ends after the service is gone is still reported
        download(service, url);
        service.onStartCommand(command("DELETE", url), 0, 3);
        service.onDestroy();
        // The count includes the first delete's broadcast, so 2 means the second delete was
        // reported after onDestroy.
        await(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (P + "AudioCache.broadcast.DELETED").equals(i.getAction())).count() == 2);
        assertFalse(new File(path).exists());
    }

    @Test
    public void savedCacheLoadsBackInNewService() throws Exception {
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        // Items are set up directly, skipping downloads: one downloaded, saved and part played,
        // one only queued.
        first.setState("http://a/1.mp3", CacheState.DOWNLOADED);
        first.setPath("http://a/1.mp3", "/cache/1.mp3");
        first.setSaved("http://a/1.mp3", true);
        first.setPlaybackPosition("http://a/1.mp3", 1500);
        first.setState("http://a/2.mp3", CacheState.QUEUED);
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "Audio238558_cache.dat"), 0, 1);
        runNext(AudioCacheSaver.class);
        await(() -> sent("AudioCache.broadcast.SAVED") != null);

        // A fresh instance proves the items come from the saved file and not from memory.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(P + "extra.FILENAME", "Audio238558_cache.dat"), 0, 1);
        runNext(AudioCacheLoader.class);
        await(() -> second.contains("http://a/1.mp3"));

        CacheItem item = second.getItem("http://a/1.mp3");
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals("/cache/1.mp3", item.path);
        assertEquals(1500, item.playbackPosition);
        // The queued item keeps its state but does not count as cached.
        assertEquals(CacheState.QUEUED, second.getState("http://a/2.mp3"));
        assertFalse(second.isCached("http://a/2.mp3"));
    }

    @Test
    public void downloadCancelledWhileRunningBroadcastsCancelled() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/slow.wav";
        service.onStartCommand(command("DOWNLOAD", url), 0, 1);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        // The slow reply has stopped after its first piece, so the download is under way.
        await(() -> service.getState(url) == CacheState.DOWNLOADING);

        service.cancelDownload(url);
        // The service the cancel asked for is delivered to the downloader that is already running,
        // as its second start.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Lets the stalled transfer go on so the downloader can see the cancel.
        release.countDown();
        await(() -> service.getState(url) == CacheState.CANCELLED);
        assertNotNull(sent("FileDownloader.broadcast.CANCELLED"));
        // The partial file must be removed.
        assertFalse(new File(service.getPath(url)).exists());
    }
}
