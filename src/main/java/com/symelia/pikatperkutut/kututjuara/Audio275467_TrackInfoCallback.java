package com.symelia.pikatperkutut.kututjuara;

final class Audio275467_TrackInfoCallback
  implements TrackInfoListener
{
  final Audio275467 this$0;
  final AudioItem item;
  
  Audio275467_TrackInfoCallback(Audio275467 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and year
    // empty rather than null.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared on this path.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.refreshTrackInfoDisplay();
    this$0.showDialog(2);
  }
}
