/*
 * Listener that turns a finished track info load into the TRACK_INFO_DIALOG_ID dialog of
 * Audio275467, after removing TRACK_INFO_PROGRESS_DIALOG_ID. It writes the activity's trackInfo
 * fields directly and calls its helpers to clear the task and item and reset the scroll.
 */
package com.symelia.pikatperkutut.kututjuara;

final class Audio275467_TrackInfoCallback
  implements TrackInfoListener
{
  final Audio275467 activity;
  final AudioItem item;
  
  Audio275467_TrackInfoCallback(Audio275467 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and year
    // empty rather than null.
    activity.removeDialog(Audio275467.TRACK_INFO_PROGRESS_DIALOG_ID);
    activity.clearTrackInfoTask();
    // The title always comes from the bound item, never from the loaded TrackInfo.
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared on this path.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    // Flag and fields are set before showDialog, so they are ready when the dialog is created or
    // prepared; the item is cleared only after every field has been read from it.
    activity.showingTrackInfo = true;
    activity.clearTrackInfoItem();
    activity.showDialog(Audio275467.TRACK_INFO_DIALOG_ID);
  }
}
