package com.velverix.skibidi.rusian.musica;

/**
 * What the audio cache service offers for cache files and their items.
 */
public interface PlaylistLoader {

    /**
     * Told when the cache state of a track changes.
     */
    interface ItemListener {
        void onItemStatusChanged(String key, CacheItem.CacheState state);
    }

    void loadCache(String fileName);

    void setCacheFile(String fileName);

    void setItemProgress(String key, int percent);

    void setItemSaved(String key, boolean saved);

    void setItemStatus(String key, CacheItem.CacheState state);
}
