/*
 * Listener for the outcome of a track info load in Audio275472. It writes the activity's trackInfo
 * fields directly and calls its instance helpers to clear the task, reset the scroll and clear the
 * item.
 */
package com.symelia.pikatperkutut.kututjuara;

/**
 * Fills the track info fields for item and shows dialog 2 in place of dialog 3.
 */
final class Audio275472_TrackInfoCallback implements TrackInfoListener {
  final Audio275472 activity;
  final AudioItem item;

  Audio275472_TrackInfoCallback(final Audio275472 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    activity.removeDialog(Audio275472.DIALOG_GETTING_TRACK_INFO);
    activity.clearTrackInfoTask();
    // The title always comes from the bound item; a null trackInfo blanks artist, album and year
    // rather than leaving them null.
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The Shoutcast field is blanked on this path whatever the result.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    // Set before showDialog so the activity knows the dialog is for track info.
    activity.showingTrackInfo = true;
    // The item is cleared only after every field has been read from it.
    activity.clearTrackInfoItem();
    activity.showDialog(Audio275472.DIALOG_TRACK_INFO);
  }
}
