/*
 * Mutable cache record for one source URL: file path, offset, CacheState and an available flag. A
 * new item starts with an empty path, offset 0, state NONE and available false.
 */
package com.symelia.pikatperkutut.kututjuara;

public class CacheItem
{
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public String sourceUrl;
    public String filePath = "";
    public int offset;
    public CacheState state = CacheState.NONE;
    public boolean available;

    public CacheItem(final String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
