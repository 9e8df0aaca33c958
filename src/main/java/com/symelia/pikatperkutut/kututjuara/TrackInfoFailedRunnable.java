/*
 * Closes dialog 3 of the Audio275473 activity and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio275473 activity;

    TrackInfoFailedRunnable(Audio275473 audio275473) {
        this.activity = audio275473;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
