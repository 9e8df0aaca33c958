package com.symelia.pikatperkutut.kututjuara;

/*
 * Track information listener, handles completion by showing the
 * track details dialog with the fetched info.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio275469 owner;

	TrackInfoCallback(Audio275469 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// Null info blanks artist, album and year so values from an earlier track are not shown.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All detail fields are assigned before resetTrackInfoScroll and showDialog(2) run.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoItem();
		owner.showDialog(2);
	}
}
