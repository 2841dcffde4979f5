package com.velverix.skibidi.rusian.musica;

/**
 * Player mode for podcast tracks: stream them or download them first. The screens read it in
 * onStart and only keep it.
 */
enum StreamType {
    STREAM,
    DOWNLOAD
}
