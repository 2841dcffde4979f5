package com.velverix.skibidi.rusian.musica;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a file name to that file in the app's
 * files folder. Runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start through startForegroundService needs its own startForeground call.
        enterForeground(this, 0xA5A1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action;
        if (map == null) {
            action = "com.velverix.skibidi.rusian.musica.AudioCacheSaver.broadcast.ERROR";
        } else if (destroyed) {
            action = "com.velverix.skibidi.rusian.musica.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                writeFile(this, fileName, map);
                action = "com.velverix.skibidi.rusian.musica.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.velverix.skibidi.rusian.musica.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Writes the map to a temporary file beside the cache file, then renames it over the cache
     * file, so a failed write leaves the old file whole.
     */
    static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        File target = context.getFileStreamPath(fileName);
        File temp = File.createTempFile(fileName, ".tmp", context.getFilesDir());
        try {
            FileOutputStream out = new FileOutputStream(temp);
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot rename " + temp + " to " + target);
            }
        } finally {
            temp.delete();
        }
    }

    /**
     * Puts the service in the foreground with a quiet notification on the "audio_cache" channel,
     * creating the channel if needed.
     */
    static void enterForeground(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        service.startForeground(id, notification);
    }
}
