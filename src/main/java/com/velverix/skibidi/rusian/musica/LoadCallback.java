package com.velverix.skibidi.rusian.musica;

/**
 * Receives the tags read by AssetFileTask or RemoteFileTask, on the UI thread.
 */
interface LoadCallback {

    /** info is null when the file has no tags or could not be read. */
    void onLoaded(TrackInfo info);
}
