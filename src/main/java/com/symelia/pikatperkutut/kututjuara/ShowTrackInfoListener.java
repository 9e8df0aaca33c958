/*
 * Fills the Audio275473 track-info fields for one AudioItem from a TrackInfo result and then opens
 * dialog 2.
 */
package com.symelia.pikatperkutut.kututjuara;

final class ShowTrackInfoListener implements TrackInfoListener {
    private final AudioItem item;
    final Audio275473 activity;

    ShowTrackInfoListener(Audio275473 audio275473, AudioItem audioItem) {
        this.activity = audio275473;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 and the pending task are cleared before any field is set.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.clearTrackInfoItem();
        // The flag and fields are all set before showDialog(2) is called.
        this.activity.showDialog(2);
    }
}
