/*
 * Fetches a stream server's "/7.html" status page and turns its comma-separated text into a
 * ShoutcastMetadata. doInBackground does the request and parsing, and stores the address and an
 * error code in fields. onPostExecute reads those fields to report to the TrackLoadListener. An
 * HTTP status other than 200 is reported as that status code. An I/O failure is reported as -1,
 * and a page that does not parse as -3.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HtmlFetchTask extends TrackInfoLoader<String, ShoutcastMetadata> {

    public interface TrackLoadListener {
        void onTrackLoaded(ShoutcastMetadata metadata);

        void onFetchError(String url, int errorCode);
    }

    private final TrackLoadListener listener;
    private String address;
    /**
     * Set only on the paths where doInBackground returns null, and read only by onPostExecute; on
     * success it keeps its previous value.
     */
    private int errorCode;

    public HtmlFetchTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        address = urls[0];
        String page;
        try {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorCode = responseCode;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                // Runs after the body is read and also after the early return for a non-200
                // status.
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
        ShoutcastMetadata metadata = parse(page);
        if (metadata == null) {
            errorCode = -3;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        // A null result calls onFetchError first, then still falls through to onTrackLoaded(null),
        // so listeners see both callbacks on failure.
        if (metadata == null) {
            listener.onFetchError(address, errorCode);
        }
        listener.onTrackLoaded(metadata);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // The whole body is buffered in memory before it is decoded as UTF-8.
        return out.toString("UTF-8");
    }

    private static ShoutcastMetadata parse(String page) {
        // fromHtml strips tags and entities, and the split limit of 7 leaves any extra commas in
        // the last field: "1,2,3,4,5,6,Song, Part 2" gives figures[6] = "Song, Part 2". Fewer than
        // seven fields yields null.
        String[] figures = Html.fromHtml(page).toString().trim().split(",", 7);
        if (figures.length < 7) {
            return null;
        }
        try {
            return new ShoutcastMetadata(Integer.parseInt(figures[0].trim()), Integer.parseInt(figures[1].trim()),
                    Integer.parseInt(figures[2].trim()), Integer.parseInt(figures[3].trim()),
                    Integer.parseInt(figures[4].trim()), Integer.parseInt(figures[5].trim()), figures[6].trim());
        } catch (NumberFormatException e) {
            // Any of the first six fields that is not a plain integer, including an empty one,
            // makes the whole page unparseable.
            return null;
        }
    }
}
