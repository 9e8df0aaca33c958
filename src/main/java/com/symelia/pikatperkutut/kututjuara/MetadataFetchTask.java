/*
 * Reads artist, album and year tags from a media URL and hands the resulting TrackInfo to the
 * TrackInfoListener in onPostExecute.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

public class MetadataFetchTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoListener listener;

    public MetadataFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed. A data source that cannot be opened throws a
            // RuntimeException, which is turned into a null result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both the success and the failure path, so the retriever is always released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A track with none of the three tags yields null rather than an empty TrackInfo. If at
        // least one tag is present, the missing ones stay null inside the TrackInfo.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    /**
     * A failure to release is only logged, so callers never see it.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
