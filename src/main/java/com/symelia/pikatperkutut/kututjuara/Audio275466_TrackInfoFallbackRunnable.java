package com.symelia.pikatperkutut.kututjuara;

/**
 * Shows dialog 2 with only the item's title and description, and every other track field blank.
 */
final class Audio275466_TrackInfoFallbackRunnable implements Runnable
{
    final Audio275466 this$0;
    final AudioItem item;

    Audio275466_TrackInfoFallbackRunnable(Audio275466 audio275466, AudioItem audioitem)
    {
        this$0 = audio275466;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        // Called here before the fields are set; Audio275466_TrackInfoCallback calls it after.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
