/*
 * Runnable for Audio275468 that opens dialog 2 when no metadata is loaded.
 */
package com.symelia.pikatperkutut.kututjuara;

final class Audio275468_TrackInfoFallbackRunnable implements Runnable {
		final Audio275468 outer;
		final AudioItem item;
		Audio275468_TrackInfoFallbackRunnable(Audio275468 activity, AudioItem item) {
			outer = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// Fallback used without track info: only the item's title and description are shown,
			// and every other field is blank.
			outer.removeDialog(3);
			outer.clearTrackInfoTask();
			// Task and item are cleared before the fields are written, whereas the callback clears
			// the item last.
			outer.clearTrackInfoItem();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.resetTrackInfoScroll();
			// The scroll is reset and the flag set before showDialog, so the dialog starts from
			// the top.
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
		
}
