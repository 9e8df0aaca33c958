/*
 * Callback that receives a finished track info lookup, possibly null.
 */
package com.symelia.pikatperkutut.kututjuara;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
