/*
 * Failure path for Audio275460 track info: it removes the DIALOG_GET_TRACK_INFO dialog and shows a
 * long toast with unable_to_get_track_info, changing no trackInfo field.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.widget.Toast;

	/**
	 * Shows a Toast, so it must run on a thread with a Looper, such as the main thread.
	 */
	final class Audio275460_TrackInfoErrorRunnable implements Runnable
	{
	    final Audio275460 activity;
		
	    Audio275460_TrackInfoErrorRunnable(Audio275460 audio275460)
	    {
	    	super();
	        activity = audio275460;
	    }
	    
		@Override
		public final void run()
		{
			activity.removeDialog(Audio275460.DIALOG_GET_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
