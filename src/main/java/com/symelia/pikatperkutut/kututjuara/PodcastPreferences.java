/*
 * Player type setting; always STREAM, and the context is not consulted.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.content.Context;

public final class PodcastPreferences
{
    public static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
