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
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
