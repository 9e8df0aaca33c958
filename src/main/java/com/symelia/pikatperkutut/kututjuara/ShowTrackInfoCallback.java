/*
 * Runs when the track info lookup for one AudioItem finishes, and hands the result to the outer
 * activity. It closes the loading dialog and drops the running task. It then fills the activity's
 * trackInfo fields from the item and from the lookup result, or blanks, and opens the info dialog.
 */
package com.symelia.pikatperkutut.kututjuara;

/**
 * Callbacks for track information loading Task. Close dialog and show track information.
 *
 */
final class ShowTrackInfoCallback implements TrackInfoListener {

    final Audio275470 outer;
    final AudioItem item;

    ShowTrackInfoCallback(Audio275470 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        // The task reference is dropped first, before any field is set.
        this.outer.clearTrackInfoTask();
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track never
        // show.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // This path never fills the Shoutcast field, so it is always blanked here.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        // Runs only after title and description are copied from this callback's own item, and
        // every field is set before showDialog(2) is called.
        this.outer.clearTrackInfoItem();
        this.outer.showDialog(2);
    }
}
