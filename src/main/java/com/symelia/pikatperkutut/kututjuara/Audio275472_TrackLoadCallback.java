/*
 * Listener for an HtmlFetchTask fetch of one Audio275472 item; success calls showTrackInfo and
 * some errors record the URL.
 */
package com.symelia.pikatperkutut.kututjuara;

/**
 * Receives metadata results for one item and passes them to the outer activity.
 */
final class Audio275472_TrackLoadCallback implements HtmlFetchTask.TrackLoadListener {
  final Audio275472 activity;
  final AudioItem item;

  Audio275472_TrackLoadCallback(final Audio275472 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackLoaded(final ShoutcastMetadata metadata) {
    activity.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onFetchError(final String url, final int errorCode) {
    switch (errorCode) {
      // Only codes -3 and -1 keep the URL in lastBadUrl; other codes are ignored.
      case -3:
      case -1:
        // Each -3 or -1 overwrites lastBadUrl, so only the latest such URL is kept.
        activity.lastBadUrl = url;
        break;
      default:
        break;
    } 
  }
}
