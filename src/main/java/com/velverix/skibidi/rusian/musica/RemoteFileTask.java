package com.velverix.skibidi.rusian.musica;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track given by URL (http or https) or local path
 * and hands the result to the callback on the UI thread.
 */
final class RemoteFileTask extends MetadataTask<String, TrackInfo> {

    private static final String TAG = "RemoteFileTask";

    private final LoadCallback callback;

    RemoteFileTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read tags of " + url, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, "Unable to release retriever", e);
            }
        }
    }

    @Override
    protected void deliver(TrackInfo info) {
        callback.onLoaded(info);
    }
}
