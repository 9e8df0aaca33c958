package com.symelia.pikatperkutut.kututjuara;

/**
 * Shows dialog 2 for item with only its title and description, replacing dialog 3.
 */
final class Audio275472_TrackInfoFallbackRunnable implements Runnable {
  final Audio275472 this$0;
  final AudioItem item;

  Audio275472_TrackInfoFallbackRunnable(final Audio275472 paramAudio275472, final AudioItem paramAudioItem) {
    this$0 = paramAudio275472;
    item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.clearTrackInfoTask();
    this$0.clearTrackInfoItem();
    this$0.trackInfoTitle = item.title;
    // Cleared so values from an earlier track do not remain.
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.resetTrackInfoScroll();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
