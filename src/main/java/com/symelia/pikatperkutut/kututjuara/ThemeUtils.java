/*
 * Static helpers that read colours and resource ids from Android theme attributes. They can also
 * derive a theme with an extra style on top of a context's theme, and make a faded copy of a
 * colour using the theme's disabledAlpha.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public class ThemeUtils {

    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // If the attribute does not resolve to a colour, 0 (fully transparent) is returned.
        int color = values.getColor(0, 0);
        // The TypedArray is recycled before returning, as Android requires once its values have
        // been read.
        values.recycle();
        return color;
    }

    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the result is the final resource id. An unresolved
        // attribute gives 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Resources.Theme getTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Starts as a copy of the context's theme, then applyStyle with force true lets the given
        // style override attributes already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only the alpha byte changes; >>> keeps the top byte unsigned. Example: disabledAlpha 0.5
        // and 0xFF112233 give round(0.5*255)=128, so the result is 0x80112233. A theme without
        // disabledAlpha falls back to 0.5.
        return (Math.round(alpha * (activeColor >>> 24)) << 24) | (activeColor & 0xFFFFFF);
    }
}
