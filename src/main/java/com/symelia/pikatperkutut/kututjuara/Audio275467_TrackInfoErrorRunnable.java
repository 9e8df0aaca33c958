/*
 * Failure path for Audio275467 track info: it removes the progress dialog id and shows a long
 * toast with unable_to_get_track_info, leaving trackInfo fields unchanged.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.widget.Toast;

final class Audio275467_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio275467 activity;
  
  Audio275467_TrackInfoErrorRunnable(Audio275467 audio)
  {
    this.activity = audio;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audio275467.TRACK_INFO_PROGRESS_DIALOG_ID);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
