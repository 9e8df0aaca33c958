package com.symelia.pikatperkutut.kututjuara;

/**
 * Receives metadata results for one item and passes them to the outer activity.
 */
final class Audio275472_TrackLoadCallback implements HtmlFetchTask.TrackLoadListener {
  final Audio275472 this$0;
  final AudioItem item;

  Audio275472_TrackLoadCallback(final Audio275472 paramAudio275472, final AudioItem paramAudioItem) {
    this$0 = paramAudio275472;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackLoaded(final ShoutcastMetadata paramShoutcastMetadata) {
    this$0.showTrackInfo(item, paramShoutcastMetadata);
  }
  
  @Override
  public final void onFetchError(final String paramString, final int paramInt) {
    switch (paramInt) {
      // Only codes -3 and -1 keep the returned text in lastBadHtml; other codes are ignored.
      case -3:
      case -1:
        this$0.lastBadHtml = paramString;
        break;
      default:
        break;
    } 
  }
}
