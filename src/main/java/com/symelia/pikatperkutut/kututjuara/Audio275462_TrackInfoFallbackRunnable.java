/*
 * Runnable for Audio275462 that opens DIALOG_TRACKINFO without loaded metadata, taking only the
 * bound item's title and description.
 */
package com.symelia.pikatperkutut.kututjuara;

final class Audio275462_TrackInfoFallbackRunnable implements Runnable {
	final Audio275462 audio;
	final AudioItem item;
	
 Audio275462_TrackInfoFallbackRunnable(final Audio275462 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
 @Override
	public final void run() {
		// Shows only the item's title and description. Artist, album and year are always empty.
		audio.removeDialog(Audio275462.DIALOG_PROGRESS);
		audio.clearTrackInfoTask();
		// Task and item are cleared before any field is written, unlike the callback, which clears
		// the item last.
		audio.clearTrackInfoItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio275462.DIALOG_TRACKINFO);
	}
	
}
