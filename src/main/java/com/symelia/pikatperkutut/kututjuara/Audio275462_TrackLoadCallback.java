package com.symelia.pikatperkutut.kututjuara;

/**
 * Listener bound to one Audio275462 and one AudioItem for an HtmlFetchTask fetch; a loaded track
 * is shown for that item.
 */
final class Audio275462_TrackLoadCallback implements HtmlFetchTask.TrackLoadListener {
	final Audio275462 audio;
	final AudioItem item;
	
 Audio275462_TrackLoadCallback(final Audio275462 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
 @Override
	public final void onTrackLoaded(final ShoutcastMetadata track) {
		audio.showTrackInfo(item, track);
	}
	
 @Override
	public final void onFetchError(final String url, final int status) {
		// Only statuses -3 and -1 keep the URL in lastBadUrl. Other errors are ignored.
		switch (status) {
		case -3 :
		case -1 :
			// A later -3 or -1 overwrites the URL stored earlier.
			audio.lastBadUrl = url;
			break;
		default :
			break;
		}
	}
	
}
