package com.velverix.skibidi.rusian.musica;

/**
 * One entry of an audio cache map: the state of a track's cached copy, where the file is and how
 * far the track was played.
 */
public class CacheItem {

    /**
     * Names are broadcast and stored by name, so they must not change.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // True when the downloaded file has been saved
    public boolean isCached;
    // Absolute path of the cached file, "" when there is none
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    // Play progress in percent
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
