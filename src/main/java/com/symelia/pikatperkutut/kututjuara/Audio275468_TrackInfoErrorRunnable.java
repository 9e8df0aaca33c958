/*
 * Failure path for Audio275468 track info; no trackInfo field is changed.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.widget.Toast;

final class Audio275468_TrackInfoErrorRunnable implements Runnable {
		
		final Audio275468 outer;
		Audio275468_TrackInfoErrorRunnable(Audio275468 activity) {
			outer = activity;
		}

		@Override
	public final void run() {
		// Closes dialog 3 and tells the user track info was unavailable.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
