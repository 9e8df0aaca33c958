package com.symelia.pikatperkutut.kututjuara;

/* Shows the track details dialog with only the audio item's own info,
 * without fetched track info.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item;
	final Audio275469 owner;

	TrackInfoFallbackRunnable(Audio275469 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearTrackInfoItem();
		owner.trackInfoTitle = item.title;
		// Blanked so that no artist, album or year from an earlier track remains. This matches the
		// null-info case of TrackInfoCallback.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
