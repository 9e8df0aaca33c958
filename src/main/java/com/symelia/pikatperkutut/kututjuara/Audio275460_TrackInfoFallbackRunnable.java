/*
 * Runnable for Audio275460 that opens the DIALOG_TRACK_INFO dialog without loaded metadata, taking
 * only title and description from the bound item.
 */
package com.symelia.pikatperkutut.kututjuara;

	/**
	 * Shows the track info dialog with only the item's title and description filled in.
	 */
	final class Audio275460_TrackInfoFallbackRunnable implements Runnable
	{
		final AudioItem item;
	    final Audio275460 activity;

	    Audio275460_TrackInfoFallbackRunnable(Audio275460 audio275460, AudioItem audioitem)
	    {
	    	super();
	        activity = audio275460;
	        item = audioitem;
	    }
	    
		@Override
		public final void run()
		{
			activity.removeDialog(Audio275460.DIALOG_GET_TRACK_INFO);
			// Task and item are cleared before the fields are written; the callback instead clears
			// the item after writing them.
			Audio275460.clearTrackInfoTask(activity);
			Audio275460.clearTrackInfoItem(activity);
			activity.trackInfoTitle = item.title;
			// The remaining fields are blanked so nothing from an earlier track stays visible.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			Audio275460.resetTrackInfoScroll(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(Audio275460.DIALOG_TRACK_INFO);
		}
	}
