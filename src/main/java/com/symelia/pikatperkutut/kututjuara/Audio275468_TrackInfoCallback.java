/*
 * Listener that turns a finished track info load into dialog 2 of Audio275468. It writes the
 * activity's trackInfo fields and calls its instance helpers to clear the task, reset the scroll
 * and clear the item.
 */
package com.symelia.pikatperkutut.kututjuara;

final class Audio275468_TrackInfoCallback implements TrackInfoListener {

	final Audio275468 outer;
	final AudioItem item;
		Audio275468_TrackInfoCallback(Audio275468 activity, AudioItem item) {
			outer = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 opens.
			outer.removeDialog(3);
			outer.clearTrackInfoTask();
			outer.trackInfoTitle = item.title;
			// Without track info, artist, album and year are blank rather than null.
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			// The Shoutcast field is always blank on this path.
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.resetTrackInfoScroll();
			// The flag and all fields are set before showDialog, so they are ready when the dialog
			// is created or prepared.
			outer.showingTrackInfo = true;
			outer.clearTrackInfoItem();
			outer.showDialog(2);
		}
}
