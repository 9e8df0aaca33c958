/*
 * Robolectric tests that the app's layouts inflate into its custom views with their settings. They
 * check the sliding music controls panel and its duration, the row icon tint for normal and
 * selected states, and the track info image height. Views are inflated with the app theme so theme
 * attributes resolve.
 */
package com.symelia.pikatperkutut.kututjuara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * Wrapping the application in AppTheme lets layouts resolve theme attributes such as colours.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final LayoutInflater inflater = LayoutInflater.from(context);

    @Test
    public void musicControlsPanelReadsItsDurationAndFitsTheScreensLookups() throws Exception {
        View main = inflater.inflate(R.layout.audio_main, null);
        ViewStub stub = (ViewStub) main.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // With no inflated id the stub's content keeps the id from its own layout, so the panel is
        // found again under music_controls below.
        stub.setInflatedId(-1);
        stub.inflate();

        LinearLayout panel = (LinearLayout) main.findViewById(R.id.music_controls);
        assertTrue(panel instanceof SlidingPanel);
        // duration is private, so reflection reads the value the layout gave it.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(250, duration.getInt(panel));
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertTrue(main.findViewById(id) instanceof ImageButton);
        }
    }

    @Test
    public void rowIconTakesItsTintForEachState() {
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.audio_list_row_audio275456, null);
        // The icon is expected as the row's first child.
        TintableImageView icon = (TintableImageView) row.getChildAt(0);
        assertEquals(tint(R.color.row_icon), icon.getColorFilter());

        // Selecting the row switches the icon's tint from the row colour to the accent colour.
        row.setSelected(true);
        assertEquals(tint(R.color.accent), icon.getColorFilter());
    }

    @Test
    public void trackInfoImageTakesItsHeightFromTheCappedWidth() {
        // The throwaway parent provides layout params without attaching the view.
        ScrollView info = (ScrollView) inflater.inflate(R.layout.audio_track_info, new FrameLayout(context), false);
        AspectRatioImageView image = (AspectRatioImageView) ((ViewGroup) info.getChildAt(0)).getChildAt(0);
        for (int pass = 0; pass < 2; pass++) {
            // 400 px exact width, height up to 800 px.
            info.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        }
        // The image must come out 100 px high.
        assertEquals(100, image.getMeasuredHeight());
    }

    /**
     * Builds the SRC_IN filter a tinted icon is expected to carry, for comparison by equality.
     */
    private PorterDuffColorFilter tint(int colorId) {
        return new PorterDuffColorFilter(ContextCompat.getColor(context, colorId), PorterDuff.Mode.SRC_IN);
    }
}
