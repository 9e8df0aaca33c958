/*
 * Failure path for Audio275472 track info: a long toast with unable_to_get_track_info is shown,
 * and no trackInfo field is changed.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be fetched.
 */
final class Audio275472_TrackInfoErrorRunnable implements Runnable {
  final Audio275472 activity;

  Audio275472_TrackInfoErrorRunnable(final Audio275472 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(Audio275472.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
