/*
 * Listener that turns a finished track info load into the DIALOG_TRACKINFO dialog of Audio275462,
 * after removing DIALOG_PROGRESS. It fills the activity's trackInfo fields and calls its instance
 * helpers to clear the task and item and reset the scroll.
 */
package com.symelia.pikatperkutut.kututjuara;

final class Audio275462_TrackInfoCallback implements TrackInfoListener {
	final Audio275462 audio;
	final AudioItem item;
	
 Audio275462_TrackInfoCallback(final Audio275462 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
 @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(Audio275462.DIALOG_PROGRESS);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year set to empty
		// strings rather than null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		// All fields and the flag are set before showDialog, so they are ready when the dialog is
		// created or prepared.
		audio.showingTrackInfo = true;
		audio.clearTrackInfoItem();
		audio.showDialog(Audio275462.DIALOG_TRACKINFO);
	}
	
}
