package com.mivorio.dev641680.app742068;

/**
 * Tags of one audio file; a tag the file does not have is null.
 */
public class PlaylistInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    PlaylistInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
