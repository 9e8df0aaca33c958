/*
 * Runnable for Audio275467 that opens TRACK_INFO_DIALOG_ID without loaded metadata, after removing
 * the progress dialog id.
 */
package com.symelia.pikatperkutut.kututjuara;

/**
 * This is the fallback with no track info. Only the item's title and description are shown.
 */
final class Audio275467_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio275467 activity;
  final AudioItem item;
  
  Audio275467_TrackInfoFallbackRunnable(Audio275467 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audio275467.TRACK_INFO_PROGRESS_DIALOG_ID);
    activity.clearTrackInfoTask();
    // Task and item are cleared before the fields are written; the callback clears the item after
    // them.
    activity.clearTrackInfoItem();
    activity.trackInfoTitle = item.title;
    // The other fields are blanked so nothing from an earlier track stays on screen.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio275467.TRACK_INFO_DIALOG_ID);
  }
}
