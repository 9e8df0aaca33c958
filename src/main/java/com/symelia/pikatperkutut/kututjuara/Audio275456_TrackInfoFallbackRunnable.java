/*
 * Runnable for Audio275456 that opens the track info dialog when no metadata is loaded, taking
 * only title and description from the bound item.
 */
package com.symelia.pikatperkutut.kututjuara;

	/**
	 * Shows the track info dialog with only the item's title and description filled in.
	 */
	final class Audio275456_TrackInfoFallbackRunnable implements Runnable
	{
		final AudioItem item;
	    final Audio275456 activity;

	    Audio275456_TrackInfoFallbackRunnable(Audio275456 audio275456, AudioItem audioitem)
	    {
	    	super();
	        activity = audio275456;
	        item = audioitem;
	    }
	    
		@Override
		public final void run()
		{
			activity.removeDialog(3);
			// Task and item are cleared before the fields are written, whereas the callback clears
			// the item after them.
			Audio275456.clearTrackInfoTask(activity);
			Audio275456.clearTrackInfoItem(activity);
			activity.trackInfoTitle = item.title;
			// Fields not taken from the item are blanked, so values from an earlier track are not
			// shown.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			Audio275456.resetTrackInfoScroll(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
