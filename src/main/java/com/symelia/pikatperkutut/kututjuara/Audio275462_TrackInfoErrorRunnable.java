/*
 * Failure path for Audio275462 track info; it leaves all trackInfo fields untouched.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.widget.Toast;

final class Audio275462_TrackInfoErrorRunnable implements Runnable {
	final Audio275462 audio;
	
 Audio275462_TrackInfoErrorRunnable(final Audio275462 audio) {
		this.audio = audio;
	}
	
 @Override
	public final void run() {
		// Removes dialog 3 and only shows a toast. No other dialog opens.
		audio.removeDialog(Audio275462.DIALOG_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
