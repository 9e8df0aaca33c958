package com.symelia.pikatperkutut.kututjuara;

/**
 * This is the fallback with no track info. Only the item's title and description are shown.
 */
final class Audio275467_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio275467 this$0;
  final AudioItem item;
  
  Audio275467_TrackInfoFallbackRunnable(Audio275467 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    // The display is refreshed here before the fields are filled. updateTrackInfoViews below
    // applies the new values.
    this$0.refreshTrackInfoDisplay();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
