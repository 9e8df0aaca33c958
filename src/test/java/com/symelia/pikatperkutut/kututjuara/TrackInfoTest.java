/*
 * These tests run HtmlFetchTask, MetadataFetchTask and AssetInfoTask against a local HttpServer or
 * a temp file, and collect everything they report in the shared results list. The server also adds
 * each requested path to that list, so the asserted indexes depend on paths being recorded before
 * the callbacks. finish() waits for the background work and then idles the main looper, so the
 * callbacks have run before any assertion. After each test, stopServer shuts down whichever server
 * the test left running.
 */
package com.symelia.pikatperkutut.kututjuara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * Holds requested paths followed by callback values in arrival order; a failed fetch adds its
     * address and then its code as two separate entries.
     */
    private final List<Object> results = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Every path gets the same code and page, and the returned address ends in "/;stream.mp3". The
     * first two tests expect HtmlFetchTask to request "/7.html" on that host.
     */
    private String serve(final int code, final String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path is recorded before the reply is sent, so it always comes ahead of the
            // task's callback in results.
            results.add(exchange.getRequestURI().getPath());
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /**
     * On success the metadata is added; on an error the address and then the code are added.
     */
    private HtmlFetchTask.TrackLoadListener streamListener() {
        return new HtmlFetchTask.TrackLoadListener() {
            @Override
            public void onTrackLoaded(ShoutcastMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onFetchError(String url, int errorCode) {
                results.add(url);
                results.add(errorCode);
            }
        };
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until the background work ends and rethrows its failure; idling afterwards
        // runs the main-thread delivery that calls the listener.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageFiguresAreRead() throws Exception {
        // The body holds six comma-separated numbers followed by a title. The assertions map them
        // in order to current listeners, status, peak, max, unique and bitrate. The title keeps
        // its own commas and has &amp; decoded.
        String address = serve(200, "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,9,128,Band - Song, Live &amp; Loud</body></html>");
        finish(new HtmlFetchTask(streamListener()).execute(address));

        assertEquals("/7.html", results.get(0));
        ShoutcastMetadata metadata = (ShoutcastMetadata) results.get(1);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(500, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, Live & Loud", metadata.getSongTitle());
    }

    @Test
    public void failedFetchReportsItsAddressAndCode() throws Exception {
        // A page without the figures is still fetched (index 0 is "/7.html"), then reported as
        // code -3, and a null entry follows the error report.
        String address = serve(200, "<html><body>not a status page</body></html>");
        finish(new HtmlFetchTask(streamListener()).execute(address));
        assertEquals(address, results.get(1));
        assertEquals(-3, results.get(2));
        assertNull(results.get(3));

        // With the server stopped the connection fails, so no path is recorded, the address is at
        // index 0, and the code is -1.
        server.stop(0);
        server = null;
        results.clear();
        finish(new HtmlFetchTask(streamListener()).execute(address));
        assertEquals(address, results.get(0));
        assertEquals(-1, results.get(1));
        assertNull(results.get(2));
    }

    @Test
    public void tagsAreReadFromARemoteFile() throws Exception {
        String url = serve(200, "");
        // Tags are registered for a DataSource built from the URL and an empty header map, so the
        // shadow returns them only when the task sets an equal source.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        finish(new MetadataFetchTask(results::add).execute(url));

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void untaggedOrUnreadableFileGivesNull() throws Exception {
        AssetFileDescriptor asset = asset();
        String url = serve(200, "");
        // The exception registered for this URL makes reading its tags fail, and the test expects
        // null rather than a thrown error.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()), new IllegalArgumentException());

        // The asset holds 64 zero bytes and has no tags registered; each task finishes before the
        // next starts, so the results keep this order.
        finish(new AssetInfoTask(results::add).execute(asset));
        finish(new MetadataFetchTask(results::add).execute(url));

        // A size of 2 shows each task reported exactly once.
        assertEquals(2, results.size());
        assertNull(results.get(0));
        assertNull(results.get(1));
    }

    private static AssetFileDescriptor asset() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // The descriptor opens the temp file read-only and spans it whole, from offset 0 to its
        // length.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }
}
