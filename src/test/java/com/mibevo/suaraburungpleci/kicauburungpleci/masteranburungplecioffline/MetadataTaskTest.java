/*
 * Tests three background tasks by recording every callback into Calls and driving each task to the
 * end with finish. MetadataFetchTask reads stream status pages, and AssetInfoTask and FileInfoTask
 * read tags. A JDK HttpServer on a free loopback port serves only /7.html and answers with the
 * status and page the test last set. streamUri points at that server with another path, so a
 * delivered page shows the task turned the stream URI into that page's address. Two latches let
 * the cancel test stall the server in the middle of a request. The tag tests register metadata and
 * exceptions with the shadow retriever, keyed by the same sources or paths the tasks open.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    /** Records every callback in the order it came. */
    static class Calls implements MetadataFetchTask.DownloadCallback, MetadataCallback {
        /**
         * Holds StreamMetadata, TrackInfo, null, or "uri code" strings, in the order the callbacks
         * arrived.
         */
        final List<Object> calls = new ArrayList<>();

        public void onMetadata(StreamMetadata metadata) {
            calls.add(metadata);
        }

        public void onError(String uri, int code) {
            // Joins the URI and code into one string so a test can check both in a single
            // assertEquals.
            calls.add(uri + " " + code);
        }

        public void onTrackInfo(TrackInfo trackInfo) {
            calls.add(trackInfo);
        }
    }

    private HttpServer server;
    /**
     * status, page and hold are volatile because the test thread sets them while the server's
     * thread reads them.
     */
    private volatile int status;
    private volatile String page;
    /**
     * A count of 0 makes await return at once. The cancel test swaps in a count of 1 to hold the
     * response back.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    /**
     * Counted down as soon as a request reaches the handler, which tells the cancel test the task
     * is inside its request.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    private final Calls calls = new Calls();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.countDown();
            try {
                // The timeout releases the handler after 10 seconds even if hold is never counted
                // down.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUri() {
        // The path is "/;stream.mp3", but the handler exists only at /7.html.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Polls the status instead of calling get(), because the result is posted to the main
        // looper and status turns FINISHED only after the looper is idled. It idles and sleeps 5
        // ms per round and fails after 15 seconds.
        for (long end = System.currentTimeMillis() + 15000; task.getStatus() != AsyncTask.Status.FINISHED; ) {
            assertTrue("task still running", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void streamStatusPageIsDelivered() throws Exception {
        status = 200;
        // The body reads listeners 12, status 1, peak 30, max 100, unique 9 and bitrate 128, then
        // the title. The title keeps its own comma, so everything after the sixth comma is the
        // title, and the surrounding markup is dropped.
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,30,100,9,128,Pleci, live</body></html>";
        MetadataFetchTask task = new MetadataFetchTask(calls);
        task.execute(streamUri());
        finish(task);

        // Exactly one callback, the metadata, with no error before it.
        assertEquals(1, calls.calls.size());
        StreamMetadata metadata = (StreamMetadata) calls.calls.get(0);
        assertEquals("Pleci, live", metadata.getSongTitle());
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.serverStatus);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
    }

    @Test
    public void streamFailuresReportTheUriAndCodeThenEmpty() throws Exception {
        // Binding and then closing yields a port with nothing listening, so a connection there is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();
        // a server error, a page that is no status page, no server at all
        String[] uris = {streamUri(), streamUri(), unreachable};
        int[] statuses = {500, 200, 200};
        // -1 for the 500 answer, -3 for a 200 page without the numbers, and -2 for the refused
        // connection. Each failure gives onError and then the shared StreamMetadata.empty().
        int[] codes = {-1, -3, -2};
        page = "<html><body>Not here</body></html>";
        for (int i = 0; i < codes.length; i++) {
            status = statuses[i];
            // A fresh Calls for each case, so exactly two callbacks are counted per URI.
            Calls calls = new Calls();
            MetadataFetchTask task = new MetadataFetchTask(calls);
            task.execute(uris[i]);
            finish(task);
            assertEquals(2, calls.calls.size());
            assertEquals(uris[i] + " " + codes[i], calls.calls.get(0));
            assertSame(StreamMetadata.empty(), calls.calls.get(1));
        }
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        status = 200;
        // The page is a valid status line, so the empty list below can only come from the cancel.
        page = "1,1,1,1,1,64,Title";
        hold = new CountDownLatch(1);
        MetadataFetchTask task = new MetadataFetchTask(calls);
        task.execute(streamUri());
        // Waits until the task is blocked in its request. cancel(true) then interrupts it, and
        // hold is released so the handler can finish.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        task.cancel(true);
        hold.countDown();
        finish(task);
        // Neither metadata nor an error is delivered after the cancel.
        assertTrue(calls.calls.isEmpty());
    }

    @Test
    public void assetTagsAreDelivered() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio238558/playlist_720670_613285_238558/tone1.wav");
        // The same DataSource that AssetInfoTask builds from the descriptor's fd, offset and
        // length. The registered tags match only if the task passes all three the same way.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kicau");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pleci");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nature");
        AssetInfoTask task = new AssetInfoTask(calls);
        task.execute(file);
        finish(task);

        TrackInfo info = (TrackInfo) calls.calls.get(0);
        assertEquals("Kicau", info.artist);
        assertEquals("Pleci", info.album);
        assertEquals("2020", info.year);
        assertEquals("Nature", info.genre);
    }

    @Test
    public void fileTagsAreDeliveredAndNullWithoutTags() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        String tagged = new File(cache, "tagged.mp3").getPath();
        // Tags are registered by path; the tagged file gets only an album.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pleci");
        String bare = new File(cache, "bare.mp3").getPath();
        String broken = new File(cache, "broken.mp3").getPath();
        // Setting this path as a data source throws IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        for (String path : new String[] {tagged, bare, broken}) {
            FileInfoTask task = new FileInfoTask(calls);
            task.execute(path);
            finish(task);
        }

        // Missing tags come through as "" on a TrackInfo. The untagged file and the failing file
        // each deliver null instead.
        TrackInfo info = (TrackInfo) calls.calls.get(0);
        assertEquals("Pleci", info.album);
        assertEquals("", info.artist);
        assertNull(calls.calls.get(1));
        assertNull(calls.calls.get(2));
    }
}
