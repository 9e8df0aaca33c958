/*
 * Failure path for Audio275466 track info: after dialog 3 goes, a long toast with
 * unable_to_get_track_info is shown, and no trackInfo field changes.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.widget.Toast;

final class Audio275466_TrackInfoErrorRunnable implements Runnable
{
    final Audio275466 activity;

    Audio275466_TrackInfoErrorRunnable(Audio275466 audio275466)
    {
        activity = audio275466;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
