/*
 * Failure path for Audio275456 track info: it closes dialog 3 and shows a long toast with
 * unable_to_get_track_info, leaving all trackInfo fields as they were.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.widget.Toast;

	/**
	 * Shows a Toast, so it must run on a thread with a Looper, such as the main thread.
	 */
	final class Audio275456_TrackInfoErrorRunnable implements Runnable
	{
	    final Audio275456 activity;
		
	    Audio275456_TrackInfoErrorRunnable(Audio275456 audio275456)
	    {
	    	super();
	        activity = audio275456;
	    }
	    
		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
