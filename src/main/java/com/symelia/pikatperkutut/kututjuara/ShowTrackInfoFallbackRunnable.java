/*
 * Fills the same display as the track info listener when there is no lookup result. It closes
 * dialog 3, clears the task and the item, copies only the item's title and description, and blanks
 * the rest. It then opens dialog 2 on an Audio275473 activity.
 */
package com.symelia.pikatperkutut.kututjuara;

final class ShowTrackInfoFallbackRunnable implements Runnable {
    private final AudioItem item;
    final Audio275473 activity;

    ShowTrackInfoFallbackRunnable(Audio275473 audio275473, AudioItem audioItem) {
        this.activity = audio275473;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same display as the listener when no info was fetched. Only title and description come
        // from the item, and the other fields are blank.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        // The activity's item is cleared before the title is copied. That is harmless here because
        // title and description are read from this runnable's own item field, not from the
        // activity.
        this.activity.clearTrackInfoItem();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
