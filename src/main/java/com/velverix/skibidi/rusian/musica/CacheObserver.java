package com.velverix.skibidi.rusian.musica;

/**
 * A screen's observer of track cache state changes.
 */
interface CacheObserver extends PlaylistLoader.ItemListener {
}
