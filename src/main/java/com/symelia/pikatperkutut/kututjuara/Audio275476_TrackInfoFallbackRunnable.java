/*
 * Runnable that shows track info for an AudioItem without any fetched metadata. It closes the
 * progress dialog, drops the pending track-info task and item on Audio275476, resets the scroll
 * and sets showingTrackInfo, then opens the track-info dialog so that the dialog reads the fields
 * just filled.
 */
package com.symelia.pikatperkutut.kututjuara;

final class Audio275476_TrackInfoFallbackRunnable implements Runnable {
	Audio275476_TrackInfoFallbackRunnable(Audio275476 activity, AudioItem item) {
		audio = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		// Fills the dialog fields from the item's title and description only. The other fields are
		// set to empty strings before dialog 2 is shown.
		audio.removeDialog(Audio275476.DIALOG_GETTING_TRACK_INFO);
        audio.clearTrackInfoTask();
		audio.clearTrackInfoItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
		audio.showDialog(Audio275476.DIALOG_TRACK_INFO);
	}
	final Audio275476 audio;
	final AudioItem item;
}
