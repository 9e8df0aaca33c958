/*
 * Receives the result of an HtmlFetchTask for one AudioItem. A success hands that item and the
 * ShoutcastMetadata to Audio275476.showTrackInfo; a failure shows nothing and at most records the
 * failing URL.
 */
package com.symelia.pikatperkutut.kututjuara;

final class Audio275476_TrackLoadCallback implements HtmlFetchTask.TrackLoadListener {
	Audio275476_TrackLoadCallback(Audio275476 activity, AudioItem item) {
		audio = activity;
		this.item = item;
	}
	@Override
	public final void onTrackLoaded(ShoutcastMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	@Override
	public final void onFetchError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the URL in lastBadUrl. All other codes are
		// ignored.
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadUrl = url;
			break;
		default:
			break;
		}
	}
	final Audio275476 audio;
	final AudioItem item;
}
