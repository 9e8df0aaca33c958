/*
 * Listener that turns a finished track info load into the track info dialog of Audio275456. It
 * writes the activity's trackInfo fields directly and uses the activity's static helpers to clear
 * the task and item and to reset the scroll before dialog 2 opens.
 */
package com.symelia.pikatperkutut.kututjuara;

	/**
	 * Fills the track info fields from the loaded TrackInfo and then shows dialog 2.
	 */
	final class Audio275456_TrackInfoCallback implements TrackInfoListener 
	{
		final AudioItem item;
	    final Audio275456 activity;
		
	    Audio275456_TrackInfoCallback(Audio275456 audio275456, AudioItem audioitem)
	    {
	    	super();
	        activity = audio275456;
	        item = audioitem;
	    }
	    
		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			// Dialog 3 is removed before dialog 2 is shown.
			activity.removeDialog(3);
			Audio275456.clearTrackInfoTask(activity);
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
			// The Shoutcast field is blank on this path whatever the result.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			Audio275456.resetTrackInfoScroll(activity);
			// Every field is written before showDialog, so the values are in place when the dialog
			// is created or prepared.
			activity.showingTrackInfo = true;
			Audio275456.clearTrackInfoItem(activity);
			activity.showDialog(2);
		}
	}
