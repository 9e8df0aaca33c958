/*
 * Robolectric tests of the audio cache service against a local HTTP server. They cover downloading
 * into the cache directory, refusing an HTML answer, deleting a file even after the service is
 * destroyed, cancelling a running download, and saving and reloading the cache index. The helper
 * services the cache starts are built by hand and run directly, and the main looper is idled so
 * results posted back are delivered before checks.
 */
package com.symelia.pikatperkutut.kututjuara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.symelia.pikatperkutut.kututjuara.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.symelia.pikatperkutut.kututjuara.";
    /**
     * Response body for /track.mp3. setUp sets byte 7 to 42.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Holds a /track.mp3 request with a query string after its first half until counted down or 10
     * seconds pass. tearDown counts it down so no handler stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String tmpDir;
    private String baseUrl;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        tmpDir = System.getProperty("java.io.tmpdir");
        // The temporary directory points at the app cache for the test and is restored in
        // tearDown.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        AUDIO[7] = 42;
        // Port 0 lets the system pick a free port, which is read back for baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full 20000-byte length is announced first, then the body goes out in two
            // 10000-byte halves with a flush between, so a slow request is seen mid-download.
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO, 0, 10000);
            body.flush();
            if (exchange.getRequestURI().getQuery() != null) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            body.write(AUDIO, 10000, 10000);
            exchange.close();
        });
        // Answers 200 with an HTML content type despite the .mp3 path, so the cache must reject it
        // by content type.
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html>not found</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /**
     * Sends one action with one string extra straight to onStartCommand (start id 1), bypassing
     * the framework.
     */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Pops the next service the application started and checks its class, so a missing or
     * different start fails here.
     */
    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Runs the downloader's work synchronously on the test thread, then idles the main looper so
     * broadcasts and status updates it posted are handled.
     */
    private void runDownloader() {
        Intent intent = nextStarted(FileDownloader.class);
        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 seconds), idling the main looper each time. It
     * returns quietly on timeout, and the assertions that follow report the failure.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the latest matching broadcast, or null if none was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction()))
                found = intent;
        return found;
    }

    /**
     * Requests a download with autoplay on and runs the downloader at once, so the file is
     * complete when this returns.
     */
    private String download(String path) {
        String url = baseUrl + path;
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD");
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.AUTOPLAY", true);
        service.onStartCommand(intent, 0, 1);
        runDownloader();
        return url;
    }

    @Test
    public void downloadStoresTheFileInTheCacheDirectory() throws Exception {
        String url = download("/track.mp3");

        File file = new File(service.getFilePath(url));
        // Files land in an "audio" folder under the app cache directory.
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.getItem(url).available);
        assertEquals(CacheState.DOWNLOADED, service.getStatus(url));
        Intent downloaded = lastBroadcast("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
    }

    @Test
    public void htmlAnswerIsRefused() {
        String url = download("/page.mp3");

        assertEquals(CacheState.ERROR, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        // The error broadcast carries the refused content type in its FILE extra.
        assertTrue(lastBroadcast("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
    }

    @Test
    public void deleteRemovesTheFileAlsoWhenTheServiceStopsBeforeItEnds() throws Exception {
        String url = download("/track.mp3");
        File file = new File(service.getFilePath(url));

        send("DELETE", "FROM_URI", url);
        await(() -> lastBroadcast("DELETED") != null);

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(file.getPath(), lastBroadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));

        // Second round: the delete is sent and the service destroyed right away, and the file must
        // still disappear.
        download("/track.mp3");
        send("DELETE", "FROM_URI", url);
        service.onDestroy();
        await(() -> !file.exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = baseUrl + "/track.mp3?slow";
        // The query string makes the server pause halfway, keeping the download in DOWNLOADING
        // long enough to cancel.
        service.download(url, false, false);
        Intent intent = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        // onStartCommand is used instead of onHandleIntent so the download does not block the test
        // thread, which then polls for DOWNLOADING.
        downloader.onStartCommand(intent, 0, 1);
        await(() -> service.getStatus(url) == CacheState.DOWNLOADING);

        service.cancelDownload(url);
        // Cancelling starts the downloader again. That intent is delivered with start id 2, and
        // only then is the server released to finish the response.
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        release.countDown();
        await(() -> service.getStatus(url) != CacheState.DOWNLOADING);

        // A cancelled download ends as CANCELLED with its partial file removed.
        assertEquals(CacheState.CANCELLED, service.getStatus(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void savedCacheLoadsBack() {
        String url = download("/track.mp3");
        // The offset is set so the reload can prove it survives the save and load round trip.
        service.setOffset(url, 1234);

        send("SAVE_CACHE", "FILENAME", "Test_cache.dat");
        Intent save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(lastBroadcast("SAVED"));

        // A fresh service starts without the entry, so finding it after LOAD_CACHE shows it came
        // from the saved file.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(service.contains(url));
        send("LOAD_CACHE", "FILENAME", "Test_cache.dat");
        Intent load = nextStarted(AudioCacheLoader.class);
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Test_cache.dat", lastBroadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
        CacheItem item = service.getItem(url);
        assertTrue(item.available);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(1234, item.offset);
        // The reloaded index maps the cached file path back to its source URL.
        assertEquals(url, service.getSourceUrl(item.filePath));
    }
}
