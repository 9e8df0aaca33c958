package com.symelia.pikatperkutut.kututjuara;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ad, so the ad area stays empty.
 */
public class AdHelper {

    public static void showContentAd(Context context, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
