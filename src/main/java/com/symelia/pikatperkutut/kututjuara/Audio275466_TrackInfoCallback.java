package com.symelia.pikatperkutut.kututjuara;

final class Audio275466_TrackInfoCallback implements TrackInfoListener
{
    final Audio275466 this$0;
    final AudioItem item;

    Audio275466_TrackInfoCallback(Audio275466 audio275466, AudioItem audioitem)
    {
        this$0 = audio275466;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the state is reset and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so values from an earlier item do
        // not remain.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        // The flag is set before the dialog is prepared and shown.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
