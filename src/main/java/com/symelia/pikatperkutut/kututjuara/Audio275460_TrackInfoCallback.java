/*
 * Listener that turns a finished track info load into the track info dialog of Audio275460. It
 * uses the activity's DIALOG_GET_TRACK_INFO and DIALOG_TRACK_INFO constants, writes its trackInfo
 * fields directly and calls its static helpers to clear the task and item and reset the scroll.
 */
package com.symelia.pikatperkutut.kututjuara;

	/**
	 * Fills the track info fields from the loaded TrackInfo and then shows dialog 2.
	 */
	final class Audio275460_TrackInfoCallback implements TrackInfoListener 
	{
		final AudioItem item;
	    final Audio275460 activity;
		
	    Audio275460_TrackInfoCallback(Audio275460 audio275460, AudioItem audioitem)
	    {
	    	super();
	        activity = audio275460;
	        item = audioitem;
	    }
	    
		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			// Dialog 3 is removed before dialog 2 is shown.
			activity.removeDialog(Audio275460.DIALOG_GET_TRACK_INFO);
			Audio275460.clearTrackInfoTask(activity);
			activity.trackInfoTitle = item.title;
			// A null result still shows the dialog, with the title and description from the item
			// and blank artist, album and year.
			if (trackinfo != null)
			{
				activity.trackInfoArtist = trackinfo.artist;
				activity.trackInfoAlbum = trackinfo.album;
				activity.trackInfoYear = trackinfo.year;
			}
			else
			{
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			// The Shoutcast field is blank on this path whether or not a result arrived.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			Audio275460.resetTrackInfoScroll(activity);
			// The flag and all fields are set before showDialog, so they are in place when the
			// dialog is created or prepared.
			activity.showingTrackInfo = true;
			Audio275460.clearTrackInfoItem(activity);
			activity.showDialog(Audio275460.DIALOG_TRACK_INFO);
		}
	}
