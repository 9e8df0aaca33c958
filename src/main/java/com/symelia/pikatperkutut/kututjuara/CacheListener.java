/*
 * Callback that AudioCacheMap.setStatus calls only when a URL's state actually changes.
 */
package com.symelia.pikatperkutut.kututjuara;

public interface CacheListener
{
    void onStatusChanged(String sourceUrl, CacheItem.CacheState status);
}
