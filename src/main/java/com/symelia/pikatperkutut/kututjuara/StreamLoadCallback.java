/*
 * Receives the outcome of fetching one stream's metadata for an AudioItem. On success it forwards
 * the item and the parsed ShoutcastMetadata to the activity's showTrackInfo, and on failure it may
 * record the failing URL on the activity.
 */
package com.symelia.pikatperkutut.kututjuara;

/**
 * Callbacks for the track loading task.
 *
 */
final class StreamLoadCallback implements HtmlFetchTask.TrackLoadListener {

    final Audio275470 outer;
    final AudioItem item;

    StreamLoadCallback(Audio275470 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ShoutcastMetadata track) {
        // Both the item captured at construction and the loaded metadata go to showTrackInfo,
        // which builds the display.
        this.outer.showTrackInfo(item, track);
    }

    /** Keeps the stream URL for the error codes -3 and -1. */
    @Override
    public final void onFetchError(final String url, int httpStatus) {
        // Only -3 and -1 store the URL in lastBadUrl. Other codes leave its earlier value
        // untouched.
        switch (httpStatus) {
        case -3:
        case -1:
            this.outer.lastBadUrl = url;
            break;
        default:
            break;
        }
    }
}
