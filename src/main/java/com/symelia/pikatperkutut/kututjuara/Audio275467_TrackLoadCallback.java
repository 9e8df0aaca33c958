/*
 * Listener for an HtmlFetchTask fetch bound to one Audio275467 item; success calls showTrackInfo
 * and certain errors record the URL.
 */
package com.symelia.pikatperkutut.kututjuara;

/**
 * Forwards the result of a track fetch for one item to the enclosing activity.
 */
final class Audio275467_TrackLoadCallback
  implements HtmlFetchTask.TrackLoadListener
{
  final Audio275467 activity;
  final AudioItem item;
  
  Audio275467_TrackLoadCallback(Audio275467 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackLoaded(ShoutcastMetadata metadata)
  {
    activity.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onFetchError(String url, int code)
  {
    switch (code)
    {
    // Only codes -3 and -1 keep the URL in lastBadUrl. Any other error code is dropped.
    case -3: 
    case -1: 
      // A later -3 or -1 overwrites the URL kept earlier.
      activity.lastBadUrl = url;
      break;
    default: 
      break;
    }
  }
}
