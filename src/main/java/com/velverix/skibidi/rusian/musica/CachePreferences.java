package com.velverix.skibidi.rusian.musica;

/**
 * Build-time switches for the audio cache. Both are on in this build.
 */
final class CachePreferences {

    private static final boolean CACHE_ENABLED = true;
    private static final boolean AUTO_RESUME_ENABLED = true;

    private CachePreferences() {
    }

    // Downloads and cached copies are allowed
    static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    // Downloads left queued are requested again when the cache is synced
    static boolean isAutoResumeEnabled() {
        return AUTO_RESUME_ENABLED;
    }
}
