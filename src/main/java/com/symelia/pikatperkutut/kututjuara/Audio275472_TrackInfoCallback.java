package com.symelia.pikatperkutut.kututjuara;

/**
 * Fills the track info fields for item and shows dialog 2 in place of dialog 3.
 */
final class Audio275472_TrackInfoCallback implements TrackInfoListener {
  final Audio275472 this$0;
  final AudioItem item;

  Audio275472_TrackInfoCallback(final Audio275472 paramAudio275472, final AudioItem paramAudioItem) {
    this$0 = paramAudio275472;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo paramTrackInfo) {
    this$0.removeDialog(3);
    this$0.clearTrackInfoTask();
    this$0.trackInfoTitle = item.title;
    if (paramTrackInfo != null) {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.resetTrackInfoScroll();
    // Set before showDialog so the activity knows the dialog is for track info.
    this$0.showingTrackInfo = true;
    this$0.clearTrackInfoItem();
    this$0.showDialog(2);
  }
}
