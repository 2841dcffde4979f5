/*
 * Runs the track cache end to end under Robolectric. Each test resets Host, serves
 * stubs/server/files on port 8765 and opens a screen or starts AudioCacheService directly. It
 * drives row long-press menu groups through Host.choose and waits with Host.pumpUntil for
 * downloads, saves and the sync pass, which finish on background threads. Assertions read the
 * service's item for a URI, the row's status text, the download notification and the cache files
 * in app storage, decoded by readFile. Local broadcast receivers record into the events list,
 * which is empty when each test begins.
 */
package com.velverix.skibidi.rusian.musica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The track cache: downloads, deletes, cache files and the screens' sync pass. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The MediaServer started in setUp serves this file on the same port; the screens are expected
     * to list it as row 1, which every menu choice on row 1 relies on.
     */
    private static final String TONE3 = "http://localhost:8765/files/tone3.wav";
    /**
     * Prefix Host.P plus "extra." for the intent extra keys the service reads and broadcasts.
     */
    private static final String X = Host.P + "extra.";
    /**
     * Main cache file in the app's files directory, read back through readFile.
     */
    private static final String MAIN = "audio_cache.dat";

    private final MediaServer server = new MediaServer();
    private final List<String> events = new ArrayList<>();

    /**
     * Host.start comes first: it drops the services, cache map registrations and
     * LocalBroadcastManager instance of the previous test, so its receivers and items cannot leak
     * into this one.
     */
    @Before
    public void setUp() throws Exception {
        Host.start();
        server.start(8765, new File("stubs/server/files"));
    }

    @After
    public void tearDown() throws Exception {
        // Releases port 8765 so the next test's server, or the raw socket below, can bind it.
        server.stop();
    }

    @Test
    public void downloadAndPlayThroughTheMenu() throws Exception {
        final Activity a = Host.open(Audio476724.class);
        final AudioCacheService acs = acs();
        final NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Read inside the receiver, so the recorded maximum is the notification as it
                // stands when this broadcast arrives.
                Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
                // After the service's own receiver, which was registered first
                events.add(i.getAction().replaceAll(".*\\.", "") + ":" + acs.getItem(TONE3).state
                        + (i.getAction().endsWith("PROGRESS") ? ":" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) : ""));
            }
        }, "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADING");

        Host.choose(a, 1, 11); // Download and play
        final AudioService player = Host.service(AudioService.class);
        // The download and the player's start run on other threads, so the test pumps until the
        // player reports playing.
        Host.pumpUntil(() -> player.isPlaying());
        File source = new File("stubs/server/files/tone3.wav");
        assertTrue(events.toString(), events.contains("DOWNLOADING:DOWNLOADING"));
        // The notification's progress maximum is expected to be the full byte length of the served
        // file.
        assertTrue(events.toString(), events.contains("PROGRESS:DOWNLOADING:" + source.length()));
        CacheItem item = acs.getItem(TONE3);
        assertTrue(item.isCached);
        // The copy is expected under the app's external files directory, in an "audio" folder.
        assertTrue(item.fileName.startsWith(new File(android.os.Environment.getExternalStorageDirectory(),
                "Android/data/" + a.getPackageName() + "/files/audio").getPath()));
        // The cached copy must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(item.fileName).toPath()));
        assertEquals(TONE3, player.getCurrentItem().uri);
        assertFalse("plays the downloaded copy", player.isStreaming());
        // The main cache file is written asynchronously and may not exist yet, so readFile's null
        // is waited out.
        Host.pumpUntil(() -> readFile(MAIN) != null && readFile(MAIN).getItem(TONE3).isCached);
        assertEquals(item.fileName, readFile(MAIN).getPath(TONE3)); // its state may already mirror the player
        // Once the download ends the service is expected to have left the foreground.
        assertTrue(shadowOf(acs).isForegroundStopped());

        // Stopped, then "Download and play" again: the copy is already there and plays at once.
        Host.choose(a, 1, 17); // Stop
        assertTrue(player.isStopped());
        Host.choose(a, 1, 11);
        Host.pumpUntil(() -> player.isPlaying());
        assertFalse(player.isStreaming());
        // A second "Download and play" finds the cached copy, so no download starts and the
        // service never enters the foreground.
        assertTrue("no download, no foreground", shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void rewindAndDeleteThroughTheMenu() throws Exception {
        Activity a = Host.open(Audio476728.class);
        AudioCacheService acs = acs();
        // Confirms row 1 is TONE3 before acting on it through the menu.
        assertEquals(TONE3, ((AudioListAdapter) Host.list(a, 800).getAdapter()).getItem(1).uri);
        Host.choose(a, 1, 12); // Download
        Host.pumpUntil(() -> acs.getItem(TONE3).state == CacheItem.CacheState.DOWNLOADED);
        drainTasks(); // the sync pass keeps a saved track whose file is there
        assertTrue(acs.getItem(TONE3).isCached);
        assertTrue(status(a, 1).contains("DOWNLOADED"));
        File file = new File(acs.getItem(TONE3).fileName);
        assertTrue(file.exists());

        // Gives the item a nonzero progress so the rewind has something to reset.
        acs.setItemProgress(TONE3, 40);
        Host.choose(a, 1, 18); // Rewind
        assertEquals(0, acs.getItem(TONE3).progress);

        Host.choose(a, 1, 19); // Delete download
        // The delete runs off the main thread; both the file and the cached flag must be gone.
        Host.pumpUntil(() -> !file.exists() && !acs.getItem(TONE3).isCached);
        assertFalse(status(a, 1), status(a, 1).contains("DOWNLOADED"));
    }

    @Test
    public void cancelledAndRefusedDownloadsShowOnTheRowAndLeaveNoFile() throws Exception {
        AudioCacheService acs = acs();
        // Records the FILE extra of each error broadcast; the refusal message is expected there.
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                events.add(i.getStringExtra(X + "FILE"));
            }
        }, "AudioCache.broadcast.ERROR");

        // A web page in place of audio is refused with a message.
        String page = "http://localhost:8765/7.html";
        // Starts the download with no screen open, straight through the service intent.
        download(page);
        Host.pumpUntil(() -> acs.getItem(page).state == CacheItem.CacheState.ERROR);
        assertEquals(events.toString(), 1, events.size());
        // The refusal names the content type the server sent for the page.
        assertTrue(events.get(0), events.get(0).contains("text/html"));
        assertNoFile(acs.getItemPath(page));
        assertTrue(shadowOf(acs).isForegroundStopped());

        // A host that answers when told: the row shows each state.
        server.stop();
        for (Class<? extends Activity> screen : new Class[] {Audio476724.class, Audio476728.class}) {
            ServerSocket host = new ServerSocket();
            // Set before bind so the port can be rebound right after the server or the previous
            // loop's socket closed it.
            host.setReuseAddress(true);
            host.bind(new InetSocketAddress(8765));
            Activity a = Host.open(screen);
            // ERROR is handled first, by answering the download's connection with a 404; in the
            // CANCELLED round the connection is never accepted and the download is cancelled from
            // the menu.
            for (CacheItem.CacheState end : new CacheItem.CacheState[] {CacheItem.CacheState.ERROR, CacheItem.CacheState.CANCELLED}) {
                Host.choose(a, 1, 12); // Download
                // Waits until the row shows the running download, so the refusal or cancel hits a
                // download in progress.
                Host.pumpUntil(() -> status(a, 1).contains("DOWNLOADING"));
                if (end == CacheItem.CacheState.CANCELLED) {
                    Host.choose(a, 1, 13); // Cancel download
                } else {
                    try (Socket refusal = host.accept()) {
                        // A bare HTTP/1.0 status line with no headers or body; closing the socket
                        // ends the response.
                        refusal.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("US-ASCII"));
                    }
                }
                Host.pumpUntil(() -> acs.getItem(TONE3).state == end);
                assertTrue(status(a, 1), status(a, 1).contains(end.name()));
                // A failed or cancelled download must leave neither the file nor its partial file.
                assertNoFile(acs.getItemPath(TONE3));
                assertTrue(shadowOf(acs).isForegroundStopped());
            }
            host.close();
        }
    }

    @Test
    public void screenFileIsMergedAndRequestsSaveAndLoad() throws Exception {
        String k1 = "http://example.com/one.mp3";
        String k2 = "http://example.com/two.mp3";
        // An old per-screen cache file with one stopped track at progress 40, written as the saver
        // writes it.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState(k1, CacheItem.CacheState.STOPPED);
        old.setProgress(k1, 40);
        AudioCacheSaver.writeFile(Host.app(), "Audio476724_cache.dat", old);

        Host.open(Audio476724.class);
        AudioCacheService acs = acs();
        // Opening the screen merges its own cache file into the service and then deletes it, which
        // is what this waits for.
        Host.pumpUntil(() -> !Host.app().getFileStreamPath("Audio476724_cache.dat").exists());
        assertEquals(40, acs.getItem(k1).progress);
        assertEquals(CacheItem.CacheState.STOPPED, acs.getItem(k1).state);

        // SAVE_CACHE writes the service's items to the main file, and the merged progress must be
        // in it.
        request("SAVE_CACHE", MAIN);
        Host.pumpUntil(() -> readFile(MAIN) != null);
        assertEquals(40, readFile(MAIN).getItem(k1).progress);

        // A change made while the saver's result is on its way is written by the next save of changes.
        acs.onStartCommand(new Intent(Host.P + "AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", MAIN), 0, 0);
        // The saver IntentService is run by hand on the intent the previous line queued, instead
        // of through Host.pump, so its result is not yet delivered when the change below is made.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get()
                .onHandleIntent(shadowOf(Host.app()).getNextStartedService());
        Thread.sleep(5);
        // Made before the pump that delivers the saver's result.
        acs.setItemStatus(k1, CacheItem.CacheState.READY);
        Host.pump();
        // A save of changes only; READY reaching the file shows the change was still counted as
        // unsaved after the earlier save's result arrived.
        acs.onStartCommand(new Intent(Host.P + "AudioCache.action.SAVE_CACHE")
                .putExtra(X + "ONLY_IF_CHANGED", true), 0, 0);
        Host.pump();
        assertEquals(CacheItem.CacheState.READY, readFile(MAIN).getItem(k1).state);

        // Edits the main file on disk to add a queued second track, then LOAD_CACHE reads it back
        // into the service.
        AudioCacheMap changed = readFile(MAIN);
        changed.setState(k2, CacheItem.CacheState.QUEUED);
        AudioCacheSaver.writeFile(Host.app(), MAIN, changed);
        request("LOAD_CACHE", MAIN);
        assertEquals(CacheItem.CacheState.QUEUED, acs.getItem(k2).state);
        // Loading keeps the first track's progress from before.
        assertEquals(40, acs.getItem(k1).progress);
    }

    @Test
    public void syncPassUnmarksMissingFilesAndStalePlaying() throws Exception {
        AudioCacheMap before = new AudioCacheMap(null);
        // A saved, downloaded entry whose path is built by createPath, with no file written at
        // that path.
        before.setState(TONE3, CacheItem.CacheState.DOWNLOADED);
        before.setSaved(TONE3, true);
        before.setPath(TONE3, before.createPath(TONE3)); // its file has been deleted
        AudioCacheSaver.writeFile(Host.app(), MAIN, before);

        Activity a = Host.open(Audio476724.class);
        AudioCacheService acs = acs();
        // Opening the screen runs the sync pass, which is expected to clear the cached flag
        // because the file is absent.
        Host.pumpUntil(() -> !acs.getItem(TONE3).isCached);
        // Lets the pass's tasks deliver their results so the row shows the new state before it is
        // read.
        drainTasks();
        assertFalse(status(a, 1), status(a, 1).contains("DOWNLOADED"));

        acs.setItemStatus("tone1.wav", CacheItem.CacheState.PLAYING); // a mark the player left
        // With nothing playing, the sync pass is expected to turn a leftover PLAYING mark into
        // STOPPED and row 0 to drop it.
        Host.pumpUntil(() -> acs.getItem("tone1.wav").state == CacheItem.CacheState.STOPPED);
        assertFalse(status(a, 0), status(a, 0).contains("PLAYING"));
    }

    // ---- helpers

    private static AudioCacheService acs() {
        // Host.service keeps one instance per class per test, so this is the same service the
        // app's intents reach.
        return Host.service(AudioCacheService.class);
    }

    private static View row(Activity a, int position) {
        // Host.list lays the window out first; without a layout the holder for the position is
        // null.
        RecyclerView.ViewHolder holder = Host.list(a, 800).findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String status(Activity a, int position) {
        return ((TextView) row(a, position).findViewById(R.id.row_status)).getText().toString();
    }

    private static void assertNoFile(String path) {
        // An empty path would pass the existence checks below, as new File("") does not exist, so
        // it is refused first.
        assertTrue(path.length() > 0);
        // Also checks a leftover partial file named path plus ".part".
        assertFalse(path, new File(path).exists() || new File(path + ".part").exists());
    }

    /** Waits for the AsyncTasks started so far (they run one after another) and their results. */
    private static void drainTasks() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks in submission order, so this marker runs only after every
        // task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        Host.pumpUntil(done::get);
        // Delivers results the finished tasks posted to the main looper after pumpUntil's last
        // pump.
        Host.pump();
    }

    private static void download(String uri) {
        Host.app().startService(new Intent(Host.P + "AudioCache.action.DOWNLOAD", null, Host.app(),
                AudioCacheService.class).putExtra(X + "FROM_URI", uri));
        // Host.pump hands the intent to the one shared AudioCacheService instance through
        // onStartCommand.
        Host.pump();
    }

    private static void request(String action, String fileName) {
        Host.app().startService(new Intent(Host.P + "AudioCache.action." + action, null, Host.app(),
                AudioCacheService.class).putExtra(X + "FILENAME", fileName));
        Host.pump();
    }

    private static void listen(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        // A filter must contain every category an intent carries, so this lets broadcasts sent
        // with the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(Host.P + action);
        }
        // Registered on the instance Host.start created for this test, where the services register
        // too.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);
    }

    private static AudioCacheMap readFile(String name) throws Exception {
        File file = Host.app().getFileStreamPath(name);
        if (!file.exists()) {
            // Null means the file has not been written yet, which the waits above poll for.
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            return AudioCacheMap.readFrom(in);
        }
    }
}

