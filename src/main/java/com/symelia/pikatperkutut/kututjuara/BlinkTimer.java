/*
 * Runs a given Runnable on the main thread every 500 ms between start and stop. The running flag
 * keeps a second start from adding another loop, and stop both clears that flag and removes the
 * queued run.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.os.Handler;
import android.os.Looper;

public class BlinkTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, 500);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
