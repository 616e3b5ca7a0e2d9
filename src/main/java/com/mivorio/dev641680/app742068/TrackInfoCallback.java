package com.mivorio.dev641680.app742068;

/**
 * Receives the tags read by AssetInfoTask or FileMetadataTask, on the main thread. The info is
 * null when the tags could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(PlaylistInfo info);
}
