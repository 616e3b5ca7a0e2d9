package com.mivorio.dev641680.app742068;

import android.media.MediaMetadataRetriever;

/**
 * Tags of one audio file; a tag the file does not have is null.
 */
public class PlaylistInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /**
     * The tags of the file the retriever has open.
     */
    PlaylistInfo(MediaMetadataRetriever retriever) {
        this.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
