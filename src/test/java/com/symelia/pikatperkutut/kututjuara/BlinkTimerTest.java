/*
 * Robolectric test that BlinkTimer runs its task on the main looper. It checks that calling start
 * twice does not double the ticks and that stop ends them.
 */
package com.symelia.pikatperkutut.kututjuara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    @Test
    public void ticksOnTheMainThreadUntilStopped() {
        final AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each tick must arrive on the main thread.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                ticks.incrementAndGet();
            }
        });
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Three ticks in one second even after two start calls, so the second start does not add
        // another tick series.
        assertEquals(3, ticks.get());

        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Two more seconds after stop add no ticks.
        assertEquals(3, ticks.get());
    }
}
