/*
 * Handles only the SET_DOWNLOADED action. It takes the map already registered for the named cache
 * file, or reads that file itself, updates the one item, and writes the file back. It then
 * broadcasts SAVED, CANCELLED or ERROR carrying the item key. Only on SAVED are the downloaded
 * path, the autoplay flag and any autoplay pending intent from the request copied into the
 * broadcast.
 */
package com.velverix.skibidi.rusian.musica;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file other than the current one: the item gets the
 * downloaded path, is marked saved and DOWNLOADED, and the file is written. Runs in the
 * foreground, as it is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Volatile for the same reason as in the loader: onDestroy runs on the main thread,
     * onHandleIntent on the worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start through startForegroundService must be followed by startForeground; this
        // service uses its own notification id, not the saver's 0xA5A1.
        AudioCacheSaver.enterForeground(this, 0xA5A2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns here, and no broadcast is sent for it.
        if (!"com.velverix.skibidi.rusian.musica.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.KEY");
        String path = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.PATH");
        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A registered map is the live in-memory one, so the changes below also reach it;
            // otherwise a private copy is read from disk.
            if (map == null) {
                map = readFile(fileName);
            }
            // setPath may start deleting an earlier file of this item in the background, and
            // setState notifies the map's item listener on a change; a map just read from disk has
            // no listeners.
            map.setPath(key, path);
            map.setSaved(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Checked after the in-memory update, so on CANCELLED a registered map has already
            // changed but the file is not written.
            if (destroyed) {
                broadcast = new Intent("com.velverix.skibidi.rusian.musica.AudioCacheUpdater.broadcast.CANCELLED");
            } else {
                AudioCacheSaver.writeFile(this, fileName, map);
                broadcast = new Intent("com.velverix.skibidi.rusian.musica.AudioCacheUpdater.broadcast.SAVED");
                broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.PATH", path);
                broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY", false));
                PendingIntent autoPlayIntent = intent.getParcelableExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY_INTENT");
                if (autoPlayIntent != null) {
                    broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
            }
        } catch (IOException e) {
            // Reached when readFrom rejects a corrupt file or when writeFile fails to write or
            // rename.
            broadcast = new Intent("com.velverix.skibidi.rusian.musica.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }

    // A file that does not exist yet starts as an empty map.
    private AudioCacheMap readFile(String fileName) throws IOException {
        InputStream in;
        try {
            in = openFileInput(fileName);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
        // The stream is closed even when readFrom throws because the content is not a cache file.
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }
}
