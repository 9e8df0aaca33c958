/*
 * Formats a millisecond duration as m:ss, or as h:mm:ss from one hour up, always with US digits.
 */
package com.symelia.pikatperkutut.kututjuara;

import java.util.Locale;

public class TimeFormatter {

    public static String format(int millis) {
        // Integer division drops the leftover milliseconds: 59999 gives 59 seconds, "0:59".
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            // Example: 3725000 ms is 3725 s, which gives "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
