/*
 * Starts the app's launcher screen under Robolectric and prints what a user would see. It prints
 * the screen class, toolbar title and each list row with its selection mark. It also prints the
 * track title, times, the state of each playback control, and the stored shuffle and repeat modes.
 * Nothing is asserted, but a missing view or launch intent throws and fails the run.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: `mvn -B -q test -Dtest=AppStart` runs the launcher screen in Robolectric and prints it. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ScreenHost host = new ScreenHost();
        // The launcher is looked up from the package manager rather than named, so the test
        // follows whatever activity the manifest marks as the launcher.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast assumes the launcher is an AppCompatActivity; the support action bar is read
        // below.
        AppCompatActivity screen = (AppCompatActivity) host.start(launcher, launch);

        System.out.println("Screen: " + launcher.getSimpleName());
        System.out.println("Bar title: " + screen.getSupportActionBar().getTitle());
        RecyclerView rows = ScreenHost.rows(screen);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Each row's text comes from its title_text and description_text views, and a selected
            // row is marked as current.
            System.out.println("Row " + (i + 1) + ": " + ScreenHost.text(row, R.id.title_text) + " - "
                    + ScreenHost.text(row, R.id.description_text) + (row.isSelected() ? "  [current]" : ""));
        }
        System.out.println("Track title: " + ScreenHost.text(screen.getWindow().getDecorView(), R.id.track_title));
        System.out.println("Time: " + ScreenHost.text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + ScreenHost.text(screen.getWindow().getDecorView(), R.id.time_total));
        int[] controls = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar};
        StringBuilder states = new StringBuilder("Controls:");
        for (int id : controls) {
            View control = screen.findViewById(id);
            states.append(' ').append(screen.getResources().getResourceEntryName(id)).append('=')
                    .append(control.getVisibility() == View.VISIBLE ? (control.isEnabled() ? "shown" : "disabled") : "hidden");
        }
        System.out.println(states);
        // Both modes come from the preferences file named after the package plus ".AudioActivity".
        // SEQUENTIAL and OFF are printed when nothing has been stored yet.
        System.out.println("Shuffle: " + screen.getSharedPreferences(screen.getPackageName() + ".AudioActivity", 0).getString("PLAYLIST_MODE", "SEQUENTIAL")
                + ", repeat: " + screen.getSharedPreferences(screen.getPackageName() + ".AudioActivity", 0).getString("REPEAT_MODE", "OFF"));
    }
}
