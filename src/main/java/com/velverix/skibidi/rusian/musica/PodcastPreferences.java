/*
 * A static helper that turns the stored preference string into a StreamType, returning STREAM when
 * the key was never written.
 */
package com.velverix.skibidi.rusian.musica;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the podcast player mode from the default shared preferences.
 */
final class PodcastPreferences {

    private static final String KEY_STREAM_TYPE = "podcast_stream_type";

    private PodcastPreferences() {
    }

    static StreamType getStreamType(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // valueOf throws IllegalArgumentException if the stored string is not exactly one constant
        // name.
        return StreamType.valueOf(prefs.getString(KEY_STREAM_TYPE, StreamType.STREAM.name()));
    }
}
