/*
 * On an Audio275470, closes dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.widget.Toast;

final class ToastRunnable implements Runnable {

    final Audio275470 outer;

    ToastRunnable(Audio275470 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
