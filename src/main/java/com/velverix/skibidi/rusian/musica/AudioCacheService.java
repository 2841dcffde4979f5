/*
 * Keeps the download state of audio items for one named cache file in memory and hands the real
 * work to other services: a loader, a saver, an updater and a file downloader, each started by
 * intent. Their results come back as local broadcasts to four inner receivers, which update the
 * shared fields (cacheMap, currentFile, loadingFile, savingFile, pendingDownloads,
 * activeDownloads) and re-broadcast AudioCache events to the rest of the app. A static registry
 * maps file names to maps, so a map can be passed to another component by name only. Changes are
 * tracked by comparing lastModifiedTime with lastSavedTime. The service stays in the foreground
 * while download() requests are outstanding, and it saves the cache when the last one ends.
 */
package com.velverix.skibidi.rusian.musica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PlaylistLoader, so loadCache, setCacheFile and the setItem methods can also be called
 * directly on a bound instance, not only through start intents.
 */
public class AudioCacheService extends Service implements PlaylistLoader {

    /**
     * Handles loader results in two modes: a MERGE_AND_DELETE result comes from loadCache and
     * folds another file into the current map; a plain result comes from startLoader and finishes
     * a switch to currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velverix.skibidi.rusian.musica.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String resultFile = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME");
                if (resultFile != null && !resultFile.isEmpty()) {
                    // Merge mode never reads or clears loadingFile, because loadCache does not set
                    // it.
                    if (intent.getBooleanExtra("com.velverix.skibidi.rusian.musica.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then drop the loaded file
                        boolean changed = false;
                        // resultFile is already known to be non-empty here, so fileName always
                        // equals resultFile.
                        String fileName = ((resultFile != null) && (resultFile.length() > 0)) ? resultFile : "";
                        // A merge result for the current file is skipped, because the steps below
                        // would delete the very file the service saves to.
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            // The loaded map is read from the static registry; if nothing is
                            // registered under the name, changed stays false and neither the time
                            // stamp nor a LOADED broadcast follows.
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                // The listeners are moved to the adopted map so its deletions and
                                // status changes reach this service.
                                map.mapListener = mapListener;
                                map.itemListener = itemListener;
                                // The current items are merged into the loaded map, and the loaded
                                // map then becomes current; when both are the same object, nothing
                                // is merged.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                // Registers the merged map under the current name, not the loaded
                                // one, whose registry entry is removed a few lines below.
                                registerMap(currentFile, cacheMap);
                                File deletedFile = getFileStreamPath(fileName);
                                String path = deletedFile.getAbsolutePath();
                                if (deletedFile.exists()) {
                                    // The source file is deleted in the background; the callback
                                    // ignores the outcome, so a failed delete is not reported.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flags the file in preferences so that loadCache will not request
                                // a merge of it again.
                                markNotFound(AudioCacheService.this, fileName);
                                if ((fileName != null) && (fileName.length() > 0)) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                changed = true;
                            }
                        }
                        if (changed) {
                            // Bumping the time makes isCacheModified true, so the next
                            // saveCacheIfChanged writes the merged items to the current file.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain result is used only while it still names the current file; a
                        // result for a file the service has since switched away from is dropped.
                        if (resultFile.equals(currentFile)) {
                            // Looks the map up again: if the loader registered a different map
                            // under this name, the items gathered meanwhile are merged into it and
                            // it becomes current. loadingFile is cleared only after this call, so
                            // if no map is registered, the startLoader inside switchCacheFile sees
                            // the same name and sends no second request.
                            switchCacheFile(resultFile, true);
                            if (resultFile.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // Marking the cache modified right after a load means the merged
                            // result is written back by the next saveCacheIfChanged.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(resultFile);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.velverix.skibidi.rusian.musica.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String resultFile = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME");
                if (resultFile != null) {
                    // Only a cancel for the load in flight is forwarded; a stale cancel leaves
                    // loadingFile alone.
                    if (resultFile.equals(loadingFile)) {
                        broadcastCancelled(resultFile);
                        loadingFile = "";
                    }
                }
            } else if ("com.velverix.skibidi.rusian.musica.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String resultFile = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME");
                // A missing file in merge mode is only remembered; no error goes out, since no
                // switch was waiting for it.
                if (intent.getBooleanExtra("com.velverix.skibidi.rusian.musica.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, resultFile);
                } else {
                    if (resultFile != null) {
                        // For a plain load of a missing file the empty map made by switchCacheFile
                        // stays current, and listeners get a generic error.
                        if (resultFile.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.velverix.skibidi.rusian.musica.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String resultFile = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME");
                // Errors from merge loads are ignored entirely; only the load in flight produces
                // an error broadcast.
                if (!intent.getBooleanExtra("com.velverix.skibidi.rusian.musica.extra.MERGE_AND_DELETE", false)) {
                    if (resultFile != null) {
                        if (resultFile.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Each outcome for savingFile clears it, so startSaver can accept a new
     * save for that name, and it starts any load that was waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velverix.skibidi.rusian.musica.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String resultFile = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME");
                if (resultFile != null) {
                    // A result for another name, such as a save that was replaced, is ignored.
                    if (resultFile.equals(savingFile)) {
                        // Recording when the save began makes isCacheModified false until the next
                        // change, and keeps it true for a change made while the save ran.
                        lastSavedTime = savingStartTime;
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME", resultFile);
                        localBroadcastManager.sendBroadcast(broadcast);
                        savingFile = "";
                        // Starting the waiting load only after the save ends keeps a load from
                        // reading a file while it is being written.
                        if (pendingFile != null) {
                            if (pendingFile.length() > 0) {
                                startLoader(pendingFile);
                                pendingFile = "";
                            }
                        }
                    }
                }
            } else if ("com.velverix.skibidi.rusian.musica.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String resultFile = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME");
                if (resultFile != null) {
                    if (resultFile.equals(savingFile)) {
                        // A cancelled save leaves lastSavedTime unchanged, so the cache still
                        // counts as modified and the next saveCacheIfChanged tries again.
                        broadcastCancelled(resultFile);
                        savingFile = "";
                        if (pendingFile != null) {
                            if (pendingFile.length() > 0) {
                                startLoader(pendingFile);
                                pendingFile = "";
                            }
                        }
                    }
                }
            } else if ("com.velverix.skibidi.rusian.musica.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String resultFile = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME");
                if (resultFile != null) {
                    if (resultFile.equals(savingFile)) {
                        // Same as a cancel, except that listeners get an error: the cache stays
                        // modified and savingFile is freed.
                        broadcastError();
                        savingFile = "";
                        if (pendingFile != null) {
                            if (pendingFile.length() > 0) {
                                startLoader(pendingFile);
                                pendingFile = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater, which records downloads that belong to a cache file other
     * than the current one; results are keyed by the source URI in the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velverix.skibidi.rusian.musica.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.PATH");
                    // A cancelled PendingIntent is ignored, so a result with a stale autoplay
                    // target still finishes normally.
                    if (intent.getBooleanExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only downloads this service counted lower activeDownloads; any other
                    // download just gets a DOWNLOADED broadcast.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // The set is set back to null when it empties; isPendingDownload and
                            // addPendingDownload both allow for null.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Clamped at zero so that duplicate results cannot drive the counter
                        // negative. With two downloads running, the first result leaves 1 and the
                        // service stays in the foreground; the second reaches 0, saves if needed
                        // and removes the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.velverix.skibidi.rusian.musica.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Unlike a success, a cancel for a URI that is not pending sends no broadcast
                    // at all.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.velverix.skibidi.rusian.musica.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Errors from the updater only release the counter; no error broadcast is
                    // sent.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each one is acted on when its AUDIO_CACHE_FILENAME equals
     * currentFile or when the current map reports the URI as cached; anything else is ignored,
     * except that a finished download is forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // download() stores the currentFile of the moment, so after a switch to another file
            // the same download arrives with isCurrentFile false.
            String audioCacheFileName = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.AUDIO_CACHE_FILENAME");
            // A missing extra makes isCurrentFile false rather than matching an empty currentFile.
            boolean isCurrentFile = (audioCacheFileName != null) && (audioCacheFileName.equals(currentFile));

            if ("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (isCurrentFile || cacheMap.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding the URI here as well lets a download that began before a switch
                        // still lower the counter when it ends.
                        addPendingDownload(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI");
                if (fromUri != null) {
                    if (!fromUri.isEmpty()) {
                        if (isCurrentFile || cacheMap.isCached(fromUri)) {
                            String toPath = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.TO_PATH");
                            // The item is marked saved before the DOWNLOADED state is set.
                            cacheMap.setSaved(fromUri, true);
                            cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                            if (intent.getBooleanExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY", false)) {
                                PendingIntent autoPlayIntent = intent.getParcelableExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY_INTENT");
                                if (autoPlayIntent != null) {
                                    try {
                                        autoPlayIntent.send();
                                    } catch (PendingIntent.CanceledException ex) {
                                    }
                                }
                            }
                            // Worked out before the URI is removed from pendingDownloads below,
                            // since isPendingDownload would be false afterwards.
                            boolean countedDownload = isCurrentFile || isPendingDownload(fromUri);
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(fromUri, toPath);
                            if (countedDownload) {
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveCacheIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                        // This runs even when the current map also has the URI, so the owning
                        // cache file gets the completion recorded as well.
                        if (!isCurrentFile) {
                            // The download belongs to another cache file: let the updater record it there
                            String toPath = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.TO_PATH");
                            if ((audioCacheFileName != null) && (!audioCacheFileName.isEmpty())) {
                                if ((fromUri != null) && (!fromUri.isEmpty())) {
                                    if ((toPath != null) && (!toPath.isEmpty())) {
                                        // The updater is given the cache file name, the URI as KEY
                                        // and the saved path as PATH; the file name, URI and path
                                        // must all be non-empty.
                                        Intent updateIntent = new Intent("com.velverix.skibidi.rusian.musica.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                        if (intent != null) {
                                            // All original extras, autoplay flag and pending
                                            // intent included, are copied first, and the three
                                            // keys below then override any of the same name.
                                            updateIntent.putExtras(intent.getExtras());
                                        }
                                        updateIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                                        updateIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.KEY", fromUri);
                                        updateIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.PATH", toPath);
                                        // startForegroundService is needed here because on Android
                                        // O and later a background app may not start a plain
                                        // service.
                                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if ("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI");
                if (fromUri != null) {
                    if (!fromUri.isEmpty()) {
                        if (isCurrentFile || cacheMap.isCached(fromUri)) {
                            // Both counts default to 0 when the extra is missing.
                            long bytesDownloaded = intent.getLongExtra("com.velverix.skibidi.rusian.musica.extra.PROGRESS_BYTES", 0);
                            long totalBytesToDownload = intent.getLongExtra("com.velverix.skibidi.rusian.musica.extra.TOTAL_BYTES", 0);
                            String path = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.TO_PATH");
                            String name = "";
                            if (path != null) {
                                // Show only the file name part of the path
                                name = path;
                                // Backslash is tried only when there is no slash. For example
                                // "/music/song.mp3" and "C:\tmp\b.mp3" give "song.mp3" and
                                // "b.mp3", and "c.mp3" stays as it is.
                                int i = name.lastIndexOf('/');
                                if (i < 0) {
                                    i = name.lastIndexOf('\\');
                                }
                                if (i >= 0) {
                                    name = name.substring(i + 1);
                                }
                            }
                            // The shared builder keeps this content text until download() resets
                            // it to an empty string.
                            Notification notification = getNotificationBuilder()
                                    .setContentText(name)
                                    .setProgress((int) totalBytesToDownload, (int) bytesDownloaded, false)
                                    .build();
                            // Using the foreground notification's id makes each progress update
                            // replace that notification rather than add a new one.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
            }

            if ("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI");
                if (fromUri != null) {
                    if (!fromUri.isEmpty()) {
                        if (isCurrentFile || cacheMap.isCached(fromUri)) {
                            cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                            // Same as after a finished download: only downloads of the current
                            // file or ones counted by this service release the counter.
                            if (isCurrentFile || isPendingDownload(fromUri)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(fromUri);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveCacheIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI");
                if (fromUri != null) {
                    if (!fromUri.isEmpty()) {
                        if (isCurrentFile || cacheMap.isCached(fromUri)) {
                            cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                            String message = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.ERROR_MESSAGE");
                            // A message from the downloader is sent in the FILE extra, which
                            // broadcastErrorMessage uses for the file name; without one, a generic
                            // error with an empty FILE goes out.
                            if ((message != null) && (message.length() > 0)) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.ERROR");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.FILE", message);
                                localBroadcastManager.sendBroadcast(broadcast);
                            } else {
                                broadcastError();
                            }
                            if (isCurrentFile || isPendingDownload(fromUri)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(fromUri);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveCacheIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Static registry of maps by cache file name, shared by every instance and reachable from
     * other classes by name. It stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty name is ignored. A null map removes the entry instead of storing it, which
     * is required because ConcurrentHashMap rejects null values.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                // ConcurrentHashMap lets the registry be read and written from more than one
                // thread.
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap map = null;
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps != null) {
                map = cacheMaps.get(fileName);
            }
        }
        return map;
    }

    /**
     * Delivers every broadcast this service sends and receives, all inside this app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Time in milliseconds of the latest item change or merge; the cache is modified when this is
     * later than lastSavedTime.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    /**
     * Taken when a save request is sent and copied into lastSavedTime only when that save
     * succeeds.
     */
    private long savingStartTime;
    /**
     * Name of the plain load in flight, or empty when none; startLoader uses it to drop duplicate
     * requests.
     */
    private String loadingFile;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file cacheMap belongs to; empty until setCacheFile is first called.
     */
    private String currentFile = "";
    /**
     * Name of a load to start once the running save finishes; empty means none.
     */
    private String pendingFile = "";
    /**
     * Name of the save in flight, or empty; startSaver refuses a second save of the same name
     * while it is set.
     */
    private String savingFile;
    /**
     * URIs whose downloads this service is tracking; null instead of empty.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Requests sent by download() that have not ended; the service leaves the foreground when this
     * falls to zero.
     */
    private int activeDownloads;

    /**
     * Writes to currentFile only; when no file is set, startSaver ignores the empty name.
     */
    private void saveCacheIfChanged() {
        if (isCacheModified()) {
            startSaver(currentFile, cacheMap);
        }
    }

    // Remembers that a cache file was not found so it is not loaded for merging again
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            // The preferences name and the "notfound_" key prefix must match the lookup in
            // loadCache. apply() writes in the background.
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name that is already being saved; in that
     * last case the running save's time stamp is kept.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (map != null) {
                if (!fileName.equals(savingFile)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    // The intent carries only the file name, so the map is registered under it
                    // first, where a component given the name can find it through getCacheMap.
                    registerMap(fileName, map);
                    saveIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME", fileName);
                    savingFile = fileName;
                    // Recorded before the save starts, so a change made during the save is later
                    // than the time copied into lastSavedTime and keeps the cache modified.
                    savingStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

    /**
     * Turns map deletion results into DELETED broadcasts, or into an error carrying the failing
     * path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Replaced by switchCacheFile and by merges, and set to null in onDestroy; the public
     * accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * When the registry has a map for the new name, it is reused and, if saveCurrent is set, the
     * current items are merged into it. When it has none, a new empty map is registered and loaded
     * from disk, and the current items are left out of it whatever saveCurrent is.
     */
    private void switchCacheFile(String newFileName, boolean saveCurrent) {
        AudioCacheMap currentMap = null;
        AudioCacheMap newMap = getCacheMap(newFileName);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            registerMap(newFileName, cacheMap);
            startLoader(newFileName);
        } else {
            newMap.mapListener = mapListener;
            newMap.itemListener = itemListener;
            if (saveCurrent) {
                currentMap = cacheMap;
                if (currentMap != null) {
                    if (newMap != currentMap) {
                        newMap.mergeFrom(currentMap);
                    }
                }
            }
            cacheMap = newMap;
        }
        // currentFile is updated last; startLoader above takes the name as an argument, so it does
        // not depend on it.
        currentFile = newFileName;
    }

    private boolean isCacheModified() {
        // For example, a change at 1000 and a save that began at 1500 give 1000 > 1500 false once
        // the save succeeds; a further change at 1600 during that save makes it true again.
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Built once and reused for the foreground notification and every progress update. The
     * "audio_cache" channel it posts to is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * An ArraySet ignores duplicates, so adding a URI twice keeps one entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get a ServiceBinder built around this instance, through which they call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the channel must be created before the
        // foreground notification is posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", appName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the shared EMPTY_MAP constant with a map of its own before a listener is
        // attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.itemListener = itemListener;
        // Each receiver is created and registered only if it is not already set, which keeps a
        // second registration from leading to duplicate handling.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velverix.skibidi.rusian.musica.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velverix.skibidi.rusian.musica.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velverix.skibidi.rusian.musica.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight markers are reset when their receiver is registered, because
                // results sent earlier could not have been received.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velverix.skibidi.rusian.musica.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velverix.skibidi.rusian.musica.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velverix.skibidi.rusian.musica.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velverix.skibidi.rusian.musica.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velverix.skibidi.rusian.musica.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velverix.skibidi.rusian.musica.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velverix.skibidi.rusian.musica.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no result arrives while the service shuts down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A save started here sends its result after the saver receiver is gone, so lastSavedTime
        // is not updated by it.
        saveCacheIfChanged();
        if (cacheMap != null) {
            // Listeners are detached because the map may stay in the static registry after this
            // service is gone.
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent, so
        // every call here brings the intent that started it.
        String action = intent.getAction();
        // START and SET_ITEM only start the service and change nothing.
        if (action.equals("com.velverix.skibidi.rusian.musica.AudioCache.action.START")) {
        } else if (action.equals("com.velverix.skibidi.rusian.musica.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME");
            // An empty or missing name falls back to the current file.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.velverix.skibidi.rusian.musica.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED an unmodified cache is not written; without it, the save is
            // requested anyway.
            if (!onlyIfChanged || isCacheModified()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.velverix.skibidi.rusian.musica.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // LOAD_CACHE uses a plain load, so no merge or delete takes place.
            startLoader(fileName);
        } else if (action.equals("com.velverix.skibidi.rusian.musica.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.velverix.skibidi.rusian.musica.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velverix.skibidi.rusian.musica.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.velverix.skibidi.rusian.musica.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends an error with an empty FILE and no message extra, used where no detail is known.
     */
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastErrorMessage(String fileName, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; the counter and state are updated later,
     * when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.velverix.skibidi.rusian.musica.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the current map contains the URI, even when there is no path or file;
     * it returns false when the cache is disabled or the URI is unknown.
     */
    public boolean deleteItem(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (CachePreferences.isCacheEnabled()) {
                if (cacheMap.contains(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    if ((path != null) && (path.length() > 0)) {
                        File cachedFile = new File(path);
                        // The file is deleted in the background, and the item is reset and DELETED
                        // broadcast only if the delete succeeds.
                        if (cachedFile.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cacheMap.setSaved(fromUri, false);
                                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            // With no file on disk the item is reset at once and no DELETED
                            // broadcast is sent.
                            cacheMap.setSaved(fromUri, false);
                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public CacheItem getItem(String fromUri) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(fromUri);
        } else {
            // Without a map an empty item is returned instead of null.
            item = CacheItem.empty();
        }
        return item;
    }

    public boolean isItemCached(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(fromUri);
        }
        return result;
    }

    public boolean hasCachedItem(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(fromUri);
        }
        return result;
    }

    public String getItemPath(String fromUri) {
        // Returns an empty string when there is no map; otherwise whatever the map reports.
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(fromUri);
        }
        return path;
    }

    /**
     * A plain queued download: no overwrite and no autoplay.
     */
    public boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true if the URI is already pending, without sending a new request. When it sends a
     * request, the service enters the foreground, using the same notification id as the progress
     * updates.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean result = false;
        if (isPendingDownload(fromUri)) {
            result = true;
        } else {
            // Content text is cleared so the notification does not show the file name left by the
            // previous progress update.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            if (cacheMap != null) {
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // A download starts when overwrite is set, the URI is unknown, or its recorded
                    // file is gone; otherwise the existing file is reported.
                    if (overwrite || !cacheMap.contains(fromUri)
                            || !new File(cacheMap.getPath(fromUri)).exists()) {
                        if (CachePreferences.isCacheEnabled()) {
                            result = true;
                            cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                            File directory = new File(cacheMap.getDirectory());
                            // The result of mkdirs is ignored; a directory that already exists is
                            // fine.
                            directory.mkdirs();
                            // The path is stored in the map before the request goes out, so later
                            // broadcasts and getItemPath see it.
                            String toPath = cacheMap.createPath(fromUri);
                            cacheMap.setPath(fromUri, toPath);
                            Intent downloadIntent = new Intent(this, FileDownloader.class);
                            downloadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI", fromUri);
                            downloadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.TO_PATH", cacheMap.getPath(fromUri));
                            downloadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.ACCEPT_HEADER", "audio/*");
                            downloadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY", autoPlay);
                            downloadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.AUDIO_CACHE_FILENAME", currentFile);
                            downloadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoPlayIntent != null) {
                                downloadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            }
                            downloadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.OVERWRITE", false);
                            // Responses of type text/html are rejected.
                            ArrayList<String> disallowed = new ArrayList<>();
                            disallowed.add("text/html");
                            downloadIntent.putStringArrayListExtra("com.velverix.skibidi.rusian.musica.extra.UNACCEPTABLE_MIME_TYPES", disallowed);
                            // The counter is raised and the service enters the foreground before
                            // the downloader starts, so an early result cannot take the counter
                            // below its true value. For example, two quick calls for the same URI
                            // send one request: the second finds it pending and returns true.
                            activeDownloads++;
                            startForeground(R.id.audio_download_notification, notification);
                            startService(downloadIntent);
                            addPendingDownload(fromUri);
                        } else {
                            // With the cache disabled nothing is sent and false is returned.
                            result = false;
                        }
                    } else {
                        // The file already exists: the item is set READY, ALREADY_IN_CACHE carries
                        // its path, and autoplay fires here directly.
                        result = true;
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.TO_PATH", cacheMap.getPath(fromUri));
                        localBroadcastManager.sendBroadcast(broadcast);
                        if (autoPlay && autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Requests a merge-and-delete load of another cache file. Names flagged as not found and the
     * current file are skipped. loadingFile is not set, so several merge loads can run at once.
     */
    @Override
    public void loadCache(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (preferences != null) {
                    String key = "notfound_" + fileName;
                    notFound = preferences.getBoolean(key, false);
                }
            }
            if (!notFound) {
                if (!fileName.equals(currentFile)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME", fileName);
                    loadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * The same name does nothing. With no current file, the switch merges what is in memory into
     * any registered map for the new name. Otherwise the old map is registered and saved under its
     * own name, and the switch leaves it out of the new map. After onDestroy, when cacheMap is
     * null, the switch merges nothing.
     */
    @Override
    public void setCacheFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCacheFile(fileName, true);
                } else {
                    registerMap(currentFile, cacheMap);
                    saveCache(currentFile);
                    switchCacheFile(fileName, false);
                }
            } else {
                switchCacheFile(fileName, false);
            }
        }
    }

    @Override
    public void setItemProgress(String key, int percent) {
        // Each item setter passes through to the current map and is ignored when there is no map.
        if (cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }

    @Override
    public void setItemSaved(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setSaved(key, value);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    /**
     * A repeat call for the load in flight is ignored. loadingFile is set before the service
     * starts, so a result for it can be matched.
     */
    void startLoader(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(loadIntent);
                // Starting the load directly clears it as the waiting load, so it is not started a
                // second time when a save ends.
                if (fileName.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Null-safe for both the set and the URI.
     */
    boolean isPendingDownload(String uri) {
        boolean result = false;
        if (pendingDownloads != null) {
            if (uri != null) {
                result = pendingDownloads.contains(uri);
            }
        }
        return result;
    }

    /**
     * Each status change marks the cache modified, broadcasts STATUS_CHANGE with the state name
     * and the key in FILE, and then passes the change on to listener if one is set.
     */
    private PlaylistLoader.ItemListener itemListener = new ItemListener() {
        @Override
        public void onItemStatusChanged(String key, CacheItem.CacheState state) {
            lastModifiedTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.STATUS", state.name());
            broadcast.putExtra("com.velverix.skibidi.rusian.musica.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcast);
            if (listener != null) {
                listener.onItemStatusChanged(key, state);
            }
        }
    };

    // Optional listener that is told about item status changes
    private ItemListener listener;

}
