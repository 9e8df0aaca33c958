/*
 * Listener that turns a finished track info load into dialog 2 of Audio275466. It writes the
 * activity's trackInfo fields directly and calls its instance helpers to clear the task, reset the
 * scroll and clear the item, in that order.
 */
package com.symelia.pikatperkutut.kututjuara;

final class Audio275466_TrackInfoCallback implements TrackInfoListener
{
    final Audio275466 activity;
    final AudioItem item;

    Audio275466_TrackInfoCallback(Audio275466 audio275466, AudioItem audioitem)
    {
        activity = audio275466;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the state is reset and dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        // The title always comes from the bound item, even when the loaded TrackInfo is present.
        activity.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so values from an earlier item do
        // not remain.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is blanked on this path whatever the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        // The flag is set before the dialog is prepared and shown.
        activity.showingTrackInfo = true;
        // The item reference is cleared only after every field has been written from it.
        activity.clearTrackInfoItem();
        activity.showDialog(2);
    }
}
