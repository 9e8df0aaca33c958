package com.symelia.pikatperkutut.kututjuara;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be fetched.
 */
final class Audio275472_TrackInfoErrorRunnable implements Runnable {
  final Audio275472 this$0;

  Audio275472_TrackInfoErrorRunnable(final Audio275472 paramAudio275472) {
    this$0 = paramAudio275472;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
