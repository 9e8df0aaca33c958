/*
 * Reads the application label resource id, and resolves a string resource id to text through the
 * given context.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.content.Context;

public class AppUtils {

    public static int getAppLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getStationName(Context context, int labelId) {
        return context.getString(labelId);
    }
}
