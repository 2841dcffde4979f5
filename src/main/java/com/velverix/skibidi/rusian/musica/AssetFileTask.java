package com.velverix.skibidi.rusian.musica;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a bundled (asset) track from its file descriptor,
 * closes the descriptor and hands the result to the callback on the UI thread.
 */
final class AssetFileTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private static final String TAG = "AssetFileTask";

    private final LoadCallback callback;

    AssetFileTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read tags", e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, "Unable to release retriever", e);
            }
            try {
                fd.close();
            } catch (IOException e) {
                Log.w(TAG, "Unable to close asset", e);
            }
        }
    }

    @Override
    protected void deliver(TrackInfo info) {
        callback.onLoaded(info);
    }
}
