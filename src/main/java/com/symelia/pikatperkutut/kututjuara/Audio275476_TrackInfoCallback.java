package com.symelia.pikatperkutut.kututjuara;

final class Audio275476_TrackInfoCallback implements TrackInfoListener {
	Audio275476_TrackInfoCallback(Audio275476 a, AudioItem item) {
		audio = a;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo p) {
		// Dialog 3 is removed before dialog 2 is shown. With a null TrackInfo, artist, album and
		// year are set to empty strings. The Shoutcast field is always cleared.
		audio.removeDialog(3);
        audio.setTitle();
		audio.trackInfoTitle = item.title;
		if (p != null) {
			audio.trackInfoArtist = p.artist;
			audio.trackInfoAlbum = p.album;
			audio.trackInfoYear = p.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.setDuration();
        audio.showingTrackInfo = true;
        audio.updateNotificationTitle();
		audio.showDialog(2);
	}
	final Audio275476 audio;
	final AudioItem item;
}
