/*
 * Runnable that opens the Audio275466 track info dialog when no metadata is available, using only
 * the bound item's title and description.
 */
package com.symelia.pikatperkutut.kututjuara;

/**
 * Shows dialog 2 with only the item's title and description, and every other track field blank.
 */
final class Audio275466_TrackInfoFallbackRunnable implements Runnable
{
    final Audio275466 activity;
    final AudioItem item;

    Audio275466_TrackInfoFallbackRunnable(Audio275466 audio275466, AudioItem audioitem)
    {
        activity = audio275466;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        // Called here before the fields are set; Audio275466_TrackInfoCallback calls it after.
        activity.clearTrackInfoItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll is reset and the flag set before showDialog, so the dialog starts from the
        // top with this item's values.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
