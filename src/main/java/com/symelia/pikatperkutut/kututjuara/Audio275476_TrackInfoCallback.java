/*
 * Listener that turns a finished track info load into the DIALOG_TRACK_INFO dialog of Audio275476.
 * It writes the activity's trackInfo fields directly and calls its instance helpers to clear the
 * task, reset the scroll and clear the item, with the item cleared only after every field has been
 * read.
 */
package com.symelia.pikatperkutut.kututjuara;

final class Audio275476_TrackInfoCallback implements TrackInfoListener {
	Audio275476_TrackInfoCallback(Audio275476 activity, AudioItem item) {
		audio = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. With a null TrackInfo, artist, album and
		// year are set to empty strings. The Shoutcast field is always cleared.
		audio.removeDialog(Audio275476.DIALOG_GETTING_TRACK_INFO);
        audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        // The flag and fields are set before showDialog, so they are ready when the dialog is
        // created or prepared.
        audio.showingTrackInfo = true;
        audio.clearTrackInfoItem();
		audio.showDialog(Audio275476.DIALOG_TRACK_INFO);
	}
	/**
	 * Both references are final and set once in the constructor; the callback always reports to
	 * this activity for this item.
	 */
	final Audio275476 audio;
	final AudioItem item;
}
