/*
 * Reads the cache file named in the request into an AudioCacheMap and reports the outcome with a
 * local broadcast. The broadcast sends the file name and merge flag back to whoever receives it.
 * The destroyed flag, set in onDestroy, makes a read that ends after the service is torn down
 * report CANCELLED instead of registering the map.
 */
package com.velverix.skibidi.rusian.musica;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads cache files, one request at a time in arrival order. A loaded map is registered with
 * AudioCacheService under its file name before LOADED is broadcast.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * service's worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.velverix.skibidi.rusian.musica.extra.MERGE_AND_DELETE", false);
        String action;
        InputStream in = null;
        try {
            in = openFileInput(fileName);
            AudioCacheMap map = AudioCacheMap.readFrom(in);
            // Checked only after the whole file is read, so a map read while the service was
            // stopping is dropped without being registered.
            if (destroyed) {
                action = "com.velverix.skibidi.rusian.musica.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerMap(fileName, map);
                action = "com.velverix.skibidi.rusian.musica.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, of which it is a subclass, so a missing file gets its own
            // action instead of ERROR.
            action = "com.velverix.skibidi.rusian.musica.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.velverix.skibidi.rusian.musica.AudioCacheLoader.broadcast.ERROR";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME", fileName);
        // The merge flag is not acted on here; it is returned unchanged so the receiver knows what
        // the request asked for.
        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
