package com.mivorio.dev641680.app742068;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset (the part of the file its descriptor covers) and closes the
 * descriptor. The callback gets them on the main thread, or null when they could not be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, PlaylistInfo> {
    private static final String TAG = "AssetInfoTask";

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return new PlaylistInfo(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "no tags", e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, "release failed", e);
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }
    }

    @Override
    protected void onPostExecute(PlaylistInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
