/*
 * Listener for an HtmlFetchTask metadata fetch of one Audio275468 item; success goes to
 * showTrackInfoDialog and some errors record the URL.
 */
package com.symelia.pikatperkutut.kututjuara;

/**
 * Fetch callback bound to one AudioItem. On success it shows that item's track info.
 */
final class Audio275468_TrackLoadCallback implements HtmlFetchTask.TrackLoadListener {

	//Callback for fetching the track of an item.

	final Audio275468 outer;
	final AudioItem item;
		Audio275468_TrackLoadCallback(Audio275468 activity, AudioItem item) {
			outer = activity;
			this.item = item;
		}

		@Override
		public final void onTrackLoaded(ShoutcastMetadata audiotrack) {
			outer.showTrackInfoDialog(item, audiotrack);
		}

		@Override
		public final void onFetchError(String url, int responseCode) {
			// Only codes -3 and -1 keep the URL. Every other error is ignored.
			switch(responseCode) {
			default:
				return;

			case -3: 
			case -1: 
				// Each -3 or -1 overwrites lastBadUrl, so only the latest such URL is kept.
				outer.lastBadUrl = url;
				break;
			}
		}
}
