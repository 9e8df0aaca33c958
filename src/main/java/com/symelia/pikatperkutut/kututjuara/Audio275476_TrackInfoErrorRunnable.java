/*
 * Runnable that ends a failed track-info lookup on its Audio275476: it closes the
 * getting-track-info dialog and shows the unable_to_get_track_info message.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.widget.Toast;

final class Audio275476_TrackInfoErrorRunnable implements Runnable {
	Audio275476_TrackInfoErrorRunnable(Audio275476 activity) {
		audio = activity;
	}
	@Override
	public final void run() {
		// Dialog 3 is removed and replaced by a long toast.
		audio.removeDialog(Audio275476.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
	final Audio275476 audio;
}
