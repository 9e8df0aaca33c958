/*
 * Runnable that runs when no metadata is loaded for an Audio275472 item.
 */
package com.symelia.pikatperkutut.kututjuara;

/**
 * Shows dialog 2 for item with only its title and description, replacing dialog 3.
 */
final class Audio275472_TrackInfoFallbackRunnable implements Runnable {
  final Audio275472 activity;
  final AudioItem item;

  Audio275472_TrackInfoFallbackRunnable(final Audio275472 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(Audio275472.DIALOG_GETTING_TRACK_INFO);
    activity.clearTrackInfoTask();
    // Task and item are cleared before the fields are written, unlike the callback, which clears
    // the item after them.
    activity.clearTrackInfoItem();
    activity.trackInfoTitle = item.title;
    // Cleared so values from an earlier track do not remain.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    // The scroll is reset and the flag set before showDialog, so the dialog opens at the top with
    // this item's values.
    activity.showingTrackInfo = true;
    activity.showDialog(Audio275472.DIALOG_TRACK_INFO);
  }
}
