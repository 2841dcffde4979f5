package com.velverix.skibidi.rusian.musica;

/**
 * Holds the callback of StreamMetadataTask and its error codes. BAD_URL and NOT_SHOUTCAST are
 * permanent, so callers remember the stream URL and do not ask again; NETWORK is transient.
 */
final class MetadataTask2 {

    static final int ERROR_BAD_URL = -1;
    static final int ERROR_NETWORK = -2;
    static final int ERROR_NOT_SHOUTCAST = -3;

    /** Called on the UI thread. After onError, onMetadata follows with StreamMetadata.empty(). */
    interface onTrack {
        void onMetadata(StreamMetadata metadata);

        void onError(String url, int code);
    }

    private MetadataTask2() {
    }
}
