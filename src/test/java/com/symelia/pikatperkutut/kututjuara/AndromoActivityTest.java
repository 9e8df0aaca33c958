/*
 * Robolectric test of the shared activity base. It builds a minimal subclass and checks the
 * toolbar title, the colours handed to onToolbarSwatchReady, the station name and the home-as-up
 * display flag.
 */
package com.symelia.pikatperkutut.kututjuara;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    @Test
    public void barTakesTheTitleTheThemeColoursAndTheHomeButton() {
        // setup() drives the activity through create, start and resume, so the toolbar is
        // configured before the checks.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals("Sounds 1", screen.getSupportActionBar().getTitle());
        // swatch is filled only by the onToolbarSwatchReady override below. A null swatch here
        // means the callback never ran.
        assertEquals(screen.getResources().getColor(R.color.primary), screen.swatch[0]);
        assertEquals(Color.WHITE, screen.swatch[1]);
        assertEquals("Kutut Juara", AppUtils.getStationName(screen, AppUtils.getAppLabelId(screen)));
        // The mask isolates the home-as-up bit, so other display options do not affect the result.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    /**
     * Minimal activity that answers every abstract hook with a fixed value and records the toolbar
     * colours.
     */
    public static class Screen extends AndromoActivity {
        int[] swatch;

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must follow super.onCreate, which sets up the toolbar this title is written to.
            setToolbarTitle(R.string.Audio275456_activity_title);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return null;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return null;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            // Parent reachability comes from ParentChecker with the "material" argument rather
            // than a fixed value.
            return new ParentChecker().isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
            swatch = new int[]{primaryColor, secondaryColor};
        }

        @Override
        protected void setContentView() {
            // A bare LinearLayout replaces the real content so only the toolbar logic is
            // exercised.
            setContentView(new android.widget.LinearLayout(this));
        }
    }
}
