/*
 * Immutable holder for a track's artist, album and year, the last kept as text.
 */
package com.symelia.pikatperkutut.kututjuara;

public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
