package com.velverix.skibidi.rusian.musica;

/**
 * Status of the last action of a playlist manager. The names are stored in preferences and sent
 * in broadcasts, then read back with valueOf, so they must never be renamed.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
