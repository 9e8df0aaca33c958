/*
 * Fixed switches: caching, cleanup and automatic download all report enabled, as constant true.
 */
package com.symelia.pikatperkutut.kututjuara;

public final class CacheSettings
{
    public static boolean isEnabled() {
        return true;
    }

    public static boolean isCleanupEnabled() {
        return true;
    }

    public static boolean isAutoDownload() {
        return true;
    }
}
