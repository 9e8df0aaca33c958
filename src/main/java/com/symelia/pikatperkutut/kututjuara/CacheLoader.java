/*
 * Contract for a store of per-URL cache records, implemented by AudioCacheMap. Lookups take a
 * source URL, except getSourceUrl, which maps a file path back to its URL. Setters add a record on
 * first use, and setStatus reports changes to the CacheListener that was set.
 */
package com.symelia.pikatperkutut.kututjuara;

import com.symelia.pikatperkutut.kututjuara.CacheItem.CacheState;

public interface CacheLoader
{
    String getCacheDirectory();
    String generatePath(String sourceUrl);
    String getFilePath(String sourceUrl);
    boolean contains(String sourceUrl);
    String getSourceUrl(String filePath);
    CacheItem getItem(String sourceUrl);
    CacheState getStatus(String sourceUrl);
    void setListener(CacheListener cacheListener);
    void setPath(String sourceUrl, String filePath);
    void setOffset(String sourceUrl, int offset);
    boolean isCached(String sourceUrl);
    void setStateAt(String sourceUrl, int locationMS, CacheState cacheState);
    void setAvailable(String sourceUrl, boolean available);
    void setStatus(String sourceUrl, CacheState cacheState);
}
