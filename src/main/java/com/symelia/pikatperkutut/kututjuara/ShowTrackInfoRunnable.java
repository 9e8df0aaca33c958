/*
 * On an Audio275470, closes dialog 3 and clears the pending track-info task and item. It then
 * fills the title and description from the AudioItem, blanks the other four text fields, resets
 * the scroll and shows dialog 2.
 */
package com.symelia.pikatperkutut.kututjuara;

/**
 * Closes dialog and show minimal track information.
 *
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio275470 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio275470 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.clearTrackInfoItem();
        this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
