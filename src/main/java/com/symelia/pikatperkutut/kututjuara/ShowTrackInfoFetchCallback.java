/*
 * Sends an HtmlFetchTask result for one AudioItem back to its Audio275473 activity, showing loaded
 * metadata or recording a failing URL.
 */
package com.symelia.pikatperkutut.kututjuara;

final class ShowTrackInfoFetchCallback implements HtmlFetchTask.TrackLoadListener {
    private final AudioItem item;
    final Audio275473 activity;

    ShowTrackInfoFetchCallback(Audio275473 audio275473, AudioItem audioItem) {
        this.activity = audio275473;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(ShoutcastMetadata audioTrack) {
        // The item captured at construction is paired with the fetched metadata.
        this.activity.showTrackInfo(this.item, audioTrack);
    }

    @Override
    public final void onFetchError(String url, int errorCode) {
        // Only codes -3 and -1 keep the URL in lastBadUrl. Other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadUrl = url;
                break;
        }
    }
}
