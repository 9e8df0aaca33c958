/*
 * Holds one immutable snapshot of stream statistics: listener counts, status, bitrate and the
 * current song title. The constructor sets every field, and empty() returns a shared all-zero
 * snapshot.
 */
package com.symelia.pikatperkutut.kututjuara;

public class ShoutcastMetadata {
    /**
     * Shared by every call to empty(). Every count is zero and the title is the empty string, not
     * null, so getSongTitle() on it yields "".
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
