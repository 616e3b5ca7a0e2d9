package com.mivorio.dev641680.app742068;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, given as a path or an http(s) URL. The callback gets them on the main
 * thread, or null when they could not be read.
 */
public class FileMetadataTask extends TrackInfoTask<String, PlaylistInfo> {
    private static final String TAG = "FileMetadataTask";

    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistInfo doInBackground(String... paths) {
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return new PlaylistInfo(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "no tags for " + path, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, "release failed", e);
            }
        }
    }

    @Override
    protected void onPostExecute(PlaylistInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
