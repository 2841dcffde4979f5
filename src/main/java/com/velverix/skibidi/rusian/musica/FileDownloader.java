/*
 * Runs HTTP downloads as a started service. onStartCommand either queues a Download on a
 * two-thread pool and records it in the downloads list, or cancels matching downloads. Each
 * Download sends DOWNLOADING, then PROGRESS broadcasts while reading, then one final DOWNLOADED,
 * ERROR or CANCELLED broadcast through finish. finish removes the download and stops the service
 * once the list is empty. The list and lastStartId are shared between the main thread and the
 * workers and are only touched while holding the list's lock.
 */
package com.velverix.skibidi.rusian.musica;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads files over HTTP, two at a time, into TO_PATH + ".part" and renames the part to
 * TO_PATH when complete. Reports each download with local broadcasts; a CANCEL request stops a
 * waiting or running download and leaves no partial file. Stops itself when idle.
 */
public class FileDownloader extends Service {

    private static final int TIMEOUT_MS = 10000;
    /**
     * PROGRESS is broadcast at most once per 500 ms, so a 3 s transfer sends about six of them.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Holds every download that is queued or running; when it becomes empty, the service stops.
     */
    private final List<Download> downloads = new ArrayList<>();
    private ThreadPoolExecutor executor;
    private LocalBroadcastManager broadcastManager;
    /**
     * stopSelf(id) only stops the service when id is the newest start id, so this is updated on
     * every start command.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Two fixed threads and an unbounded queue: a third request waits in the queue, where
        // cancel can still remove it with executor.remove.
        executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The lock keeps a worker's finish from seeing an empty list, and stopping the service,
        // while a new request is being added.
        synchronized (downloads) {
            lastStartId = startId;
            if ("com.velverix.skibidi.rusian.musica.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                cancel(intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI"),
                        intent.getLongExtra("com.velverix.skibidi.rusian.musica.extra.TIMESTAMP", 0),
                        intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.AUDIO_CACHE_FILENAME"));
            } else {
                Download download = new Download(intent);
                downloads.add(download);
                executor.execute(download);
            }
            // A cancel that removed the last waiting download, or that matched nothing while idle,
            // leaves the list empty, so the service stops here.
            if (downloads.isEmpty()) {
                stopSelf(startId);
            }
        }
        // A killed process is not restarted, so its downloads are not retried.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        synchronized (downloads) {
            for (Download download : downloads) {
                // Passing null keeps each request's own cache file name, and a running connection
                // is disconnected so its worker ends.
                download.cancel(null);
            }
        }
        // shutdown still runs the queued tasks, but each finds cancelled set and reports CANCELLED
        // without connecting.
        executor.shutdown();
        super.onDestroy();
    }

    // Cancels the downloads of the URI that were requested at or before the timestamp.
    private void cancel(String fromUri, long timestamp, String cacheFileName) {
        // Iterates over a copy because finish, called on this thread while the lock is held,
        // removes entries from downloads.
        for (Download download : new ArrayList<>(downloads)) {
            // For example, with requests for one URI made at 100 and 200, a cancel at 150 stops
            // only the first, and the later request keeps running.
            if (download.fromUri.equals(fromUri) && download.timestamp <= timestamp) {
                download.cancel(cacheFileName);
                if (executor.remove(download)) {
                    // It had not started: report it here, as it will never run.
                    download.finish(download.result("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.CANCELLED"));
                }
            }
        }
    }

    private final class Download implements Runnable {

        final Intent request;
        final String fromUri;
        final String toPath;
        final long timestamp;
        /**
         * These fields are written by cancel on the main thread and read by the worker, hence
         * volatile.
         */
        private volatile boolean cancelled;
        private volatile String cancelFileName;
        private volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI");
            toPath = request.getStringExtra("com.velverix.skibidi.rusian.musica.extra.TO_PATH");
            timestamp = request.getLongExtra("com.velverix.skibidi.rusian.musica.extra.TIMESTAMP", 0);
        }

        // The CANCELLED broadcast carries the cancel request's cache file name, when there is one.
        void cancel(String cacheFileName) {
            if (cacheFileName != null) {
                cancelFileName = cacheFileName;
            }
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            // For toPath "/music/a.mp3", the bytes go to "/music/a.mp3.part".
            File part = new File(toPath + ".part");
            Intent result;
            try {
                result = download(part);
            } catch (IOException e) {
                // cancel disconnects the connection, which makes the blocked read throw; the flag
                // separates that case from a real network failure.
                if (cancelled) {
                    result = result("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.CANCELLED");
                } else {
                    result = error(e.toString());
                }
            } finally {
                HttpURLConnection c = connection;
                if (c != null) {
                    c.disconnect();
                }
            }
            // Runs after every outcome; after a successful rename the part file no longer exists.
            part.delete();
            finish(result);
        }

        private Intent download(File part) throws IOException {
            // Catches downloads that were cancelled while they waited in the queue, for example by
            // onDestroy.
            if (cancelled) {
                return result("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.CANCELLED");
            }
            Intent downloading = result("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.DOWNLOADING");
            downloading.putExtra("com.velverix.skibidi.rusian.musica.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(downloading);

            HttpURLConnection c = (HttpURLConnection) new URL(fromUri).openConnection();
            connection = c;
            // A cancel between openConnection and the assignment saw no connection to disconnect,
            // so it is caught here instead.
            if (cancelled) {
                return result("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.CANCELLED");
            }
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            String accept = request.getStringExtra("com.velverix.skibidi.rusian.musica.extra.ACCEPT_HEADER");
            if (accept != null) {
                c.setRequestProperty("Accept", accept);
            }
            int code = c.getResponseCode();
            // Any status outside 200..299 ends as ERROR, e.g. "HTTP 404 Not Found: " followed by
            // the URI.
            if (code < 200 || code >= 300) {
                return error("HTTP " + code + " " + c.getResponseMessage() + ": " + fromUri);
            }
            String type = c.getContentType();
            if (type != null) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg"; it is then compared with each
                // refused type, ignoring case.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> refused = request.getStringArrayListExtra("com.velverix.skibidi.rusian.musica.extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null) {
                    for (String r : refused) {
                        if (mime.equalsIgnoreCase(r)) {
                            return error("Unacceptable content type " + mime + ": " + fromUri);
                        }
                    }
                }
            }
            // getContentLength gives -1 when the size is unknown, and that value is sent as
            // TOTAL_BYTES.
            long total = c.getContentLength();
            long done = 0;
            long lastProgress = 0;
            InputStream in = c.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // Because lastProgress starts at 0, the first chunk always produces a
                        // broadcast.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            Intent progress = result("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.PROGRESS");
                            progress.putExtra("com.velverix.skibidi.rusian.musica.extra.TO_PATH", toPath);
                            progress.putExtra("com.velverix.skibidi.rusian.musica.extra.PROGRESS_BYTES", done);
                            progress.putExtra("com.velverix.skibidi.rusian.musica.extra.TOTAL_BYTES", total);
                            broadcastManager.sendBroadcast(progress);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // A loop that ended through cancel leaves a partial part file, which run deletes.
            if (cancelled) {
                return result("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.CANCELLED");
            }
            // The rename happens only after the full read, so toPath never holds a partial file.
            if (!part.renameTo(new File(toPath))) {
                return error("Cannot rename " + part + " to " + toPath);
            }
            Intent downloaded = result("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.DOWNLOADED");
            // DOWNLOADED also carries every extra of the request, such as TO_PATH.
            downloaded.putExtras(request);
            return downloaded;
        }

        // A broadcast for this download, with FROM_URI and the cache file name.
        Intent result(String action) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI", fromUri);
            String fileName = request.getStringExtra("com.velverix.skibidi.rusian.musica.extra.AUDIO_CACHE_FILENAME");
            // Only the CANCELLED broadcast takes the cancel request's file name; every other
            // broadcast uses the one from the download request.
            if ("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.CANCELLED".equals(action) && cancelFileName != null) {
                fileName = cancelFileName;
            }
            intent.putExtra("com.velverix.skibidi.rusian.musica.extra.AUDIO_CACHE_FILENAME", fileName);
            return intent;
        }

        private Intent error(String message) {
            Intent intent = result("com.velverix.skibidi.rusian.musica.FileDownloader.broadcast.ERROR");
            intent.putExtra("com.velverix.skibidi.rusian.musica.extra.ERROR_MESSAGE", message);
            return intent;
        }

        // Sends the final broadcast and stops the service when nothing is left.
        void finish(Intent result) {
            // The broadcast is sent before removal, so a receiver gets it before the service can
            // stop.
            broadcastManager.sendBroadcast(result);
            synchronized (downloads) {
                downloads.remove(this);
                if (downloads.isEmpty()) {
                    stopSelf(lastStartId);
                }
            }
        }
    }
}
