/*
 * Listener for an HtmlFetchTask metadata fetch of one Audio275466 item; success goes to
 * showTrackInfo and some errors record the URL.
 */
package com.symelia.pikatperkutut.kututjuara;

/**
 * Bound to one item; a loaded track is shown for that item.
 */
final class Audio275466_TrackLoadCallback implements HtmlFetchTask.TrackLoadListener
{
    final Audio275466 activity;
    final AudioItem item;

    Audio275466_TrackLoadCallback(Audio275466 audio275466, AudioItem audioitem)
    {
        activity = audio275466;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(ShoutcastMetadata audiotrack)
    {
        activity.showTrackInfo(item, audiotrack);
    }

    @Override
    public final void onFetchError(String url, int errorCode)
    {
        switch (errorCode)
        {
            // Only codes -3 and -1 keep the URL in lastBadUrl; other errors are
            // ignored.
            case -3:
            case -1:
                // Each matching error overwrites lastBadUrl, so only the latest such URL is kept.
                activity.lastBadUrl = url;
                break;
            default:
                break;
        }
    }
}
