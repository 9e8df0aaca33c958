/*
 * Background loader that reads track metadata from an asset's byte range and passes the result to
 * a TrackInfoListener. doInBackground uses only the first descriptor, points a
 * MediaMetadataRetriever at its offset and length, and leaves the parsing to
 * MetadataFetchTask.readTrackInfo.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return MetadataFetchTask.readTrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            MetadataFetchTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
