/*
 * Drives the Audio476728 screen and its Audio476728_PlaylistManager service under Robolectric,
 * checking what the list shows and which local broadcasts the manager sends. setUp registers one
 * receiver for the manager's five broadcast actions, and got() reads them back as each action plus
 * its status. Tests start the manager either by opening the activity through open() or by sending
 * it intents built by pm, load and expand. They then pump the host so the background work and its
 * broadcasts finish before the asserts run. Between steps, state is kept in the saved JSON file
 * and in the status stored in shared preferences. editSaved changes that file's age and third
 * title, so a reload can be told apart from a fresh expansion.
 */
package com.velverix.skibidi.rusian.musica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Toolbar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 5: Audio476728's playlist through its PlaylistManager (load, expand, save) and the rules below it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private static final String PM = "com.velverix.skibidi.rusian.musica.Audio476728.PlaylistManager.";
    /**
     * Every intent extra name, on requests and on broadcasts, starts with this prefix.
     */
    private static final String EX = "com.velverix.skibidi.rusian.musica.PlaylistManager.extra.";
    /**
     * The saved playlist's name inside the app's files directory (see saved()).
     */
    private static final String FILE = "Audio476728_playlist.json";
    private static final String ID = "Audio476728/playlist_907237_702461_476728";
    /**
     * Ages are given in multiples of this; for example, 23 * HOUR is 82800000 ms.
     */
    private static final long HOUR = 3600000L;
    /**
     * rows() output for a freshly expanded playlist. editSaved replaces the third title, "Radio",
     * to show that a list came from the saved file.
     */
    private static final String EXPANDED = "[Tones 1=ASSET, Tone three=FILE, Radio=STREAM]";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Only the HTTP tests start a server. tearDown stops it so its port is released.
     */
    private MediaServer server;
    /**
     * Every broadcast received, in arrival order.
     */
    private final List<Intent> got = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        Host.start();
        Audio476728_PlaylistManager.setLoadedPlaylist(null); // statics outlive a test
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + a);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts that carry
        // CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, which is why got() idles that looper
        // before reading this list.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void firstStartLoadsNothingThenExpandsAndSaves() throws Exception {
        // On a first start there is no saved file. The manager reports NOT_FOUND, expands the
        // track arrays and saves, which leaves the status SAVED.
        ActivityController<Audio476728> c = open();
        assertEquals(EXPANDED, rows(c.get()));
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", got());
        assertTrue(saved().exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void startWithinADayListsTheSavedFileWithoutExpanding() throws Exception {
        // A full open/close cycle writes the saved file, and the pump lets the save finish before
        // the file is edited.
        open().pause().stop().destroy();
        Host.pump();
        editSaved(23 * HOUR, "Saved radio");
        got.clear();
        ActivityController<Audio476728> c = open();
        assertEquals("[Tones 1=ASSET, Tone three=FILE, Saved radio=STREAM]", rows(c.get()));
        // The first argument is the failure message: the whole broadcast list.
        assertTrue(got(), got().startsWith("[PLAYLIST_LOADED") && !got().contains("EXPANDED"));
    }

    @Test
    public void refreshSpinsWhileExpandingAndStopsOnResultOrError() throws Exception {
        ActivityController<Audio476728> c = open();
        Audio476728 a = c.get();
        MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        // Kept to check object identity: a successful expansion replaces the adapter's items,
        // while a failed one keeps them.
        AudioItem before = adapter.getItem(0);
        got.clear();
        // An expanded action view is the spinning state of the refresh item.
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(a.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        // Pumping runs the expansion to its end, and the spinner collapses when the result
        // arrives.
        Host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", got());
        assertNotSame(before, adapter.getItem(0));
        assertEquals(EXPANDED, rows(a));

        // The M3U is missing from the playlist's asset folder: the expansion fails.
        before = adapter.getItem(0);
        got.clear();
        a.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // The loaded playlist is swapped after the refresh is requested but before the pump lets
        // the manager run, so the expansion works on this template.
        Audio476728_PlaylistManager.setLoadedPlaylist(template("Missing/playlist"));
        Host.pump();
        assertEquals("[ERROR:ERROR_EXPANDING]", got());
        assertFalse(refresh.isActionViewExpanded());
        // The same object: the failed expansion left the adapter untouched.
        assertSame(before, adapter.getItem(0));
        assertEquals(EXPANDED, rows(a));
    }

    @Test
    public void leavingSavesAndComingBackFollowsTheStoredStatus() throws Exception {
        ActivityController<Audio476728> c = open();
        // Deleting the file lets exists() prove that leaving the screen saved it again.
        assertTrue(saved().delete());
        got.clear();
        c.pause().stop();
        Host.pump();
        assertEquals("[PLAYLIST_SAVED]", got());
        assertTrue(saved().exists());

        editSaved(0, "Saved radio"); // stored status SAVED: reload the file
        c.restart().resume();
        Host.pump();
        assertEquals("[Tones 1=ASSET, Tone three=FILE, Saved radio=STREAM]", rows(c.get()));

        c.pause().stop();
        Host.pump();
        editSaved(0, "Other radio");
        // This overwrites the stored STATUS, so the next resume expands even though the saved file
        // is there.
        Host.app().getSharedPreferences(PM.substring(0, PM.length() - 1), 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDED.name()).commit(); // stored EXPANDED: expand again
        got.clear();
        c.restart().resume();
        Host.pump();
        assertEquals(EXPANDED, rows(c.get()));
        // The rows show "Radio", not "Other radio", which proves the edited file was not read.
        assertTrue(got(), got().startsWith("[PLAYLIST_EXPANDED"));
    }

    @Test
    public void savedFileOlderThanADayOrFromTheFutureIsStale() throws Exception {
        open().pause().stop().destroy();
        Host.pump();
        editSaved(25 * HOUR, "Old radio");
        got.clear();
        ActivityController<Audio476728> c = open();
        assertEquals(EXPANDED, rows(c.get()));
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", got());
        assertTrue(new String(Files.readAllBytes(saved().toPath()), "UTF-8").contains("\"Radio\""));
        c.pause().stop().destroy(); // the manager alone from here
        Host.pump();

        editSaved(-HOUR, "Future radio");
        got.clear();
        run(load(24 * HOUR));
        editSaved(25 * HOUR, "Old radio");
        // So the 25-hour-old file loads: PLAYLIST_LOADED, status FRESH, and a third title of "Old
        // radio".
        run(Audio476728_PlaylistManager.createLoadIntent(Host.app(), FILE)); // max age 0: no age check
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_LOADED]", got());
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Old radio", Audio476728_PlaylistManager.getLoadedPlaylist().get(2).title);
    }

    @Test
    public void expanderReadsM3uAndPlsOverHttpAndFromAssets() throws Exception {
        // The MediaServer's root. Files under it are served below /files/, the base used by h.
        File dir = tmp.newFolder();
        // Each EXTINF line gives the length and title of the next URI, and relative URIs resolve
        // against the playlist's URL. b.mp3 has no EXTINF and comes out as "Mix 3": the entry
        // title plus its position.
        write(new File(dir, "list.m3u"), "#EXTM3U\n#EXTINF:125,Song A\nsongs/a.mp3\n\n"
                + "#EXTINF:-1,Live one\nhttp://example.com:8000/live\nb.mp3\n");
        // File2 is listed before File1, yet the result is ordered by number: c.mp3 ("Pls 1") comes
        // before "Station". Here, entries with length -1 come out as STREAM.
        write(new File(dir, "stations"), "[playlist]\nNumberOfEntries=2\nFile2=http://example.com/stream\n"
                + "Title2=Station\nLength2=-1\nFile1=c.mp3\nLength1=30\nVersion=2\n");
        server = new MediaServer();
        server.start(0, dir); // a free port: other builds may hold 8765
        new Playlist.PlaylistBuilder(Host.app()); // the expander reads assets through the app context
        String h = "http://localhost:" + server.getPort() + "/files/";
        // The four parallel arrays are URIs, titles, descriptions and types, one element per
        // track. The "asset" entry is kept as given; each "playlist" entry is replaced by the
        // tracks read from it.
        Playlist p = new Playlist.PlaylistExpander(ID, "n").addTracks(
                new String[] {"intro.wav", h + "list.m3u", "tones.m3u", h + "stations"},
                new String[] {"Intro", "Mix", "Tones", "Pls"}, new String[] {"i", "m", "t", "p"},
                new String[] {"asset", "playlist", "playlist", "playlist"}).build();
        // The folder is taken from the part of the ID before the slash.
        assertEquals(ID, p.id);
        assertEquals("Audio476728", p.folder);
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < p.size(); k++) {
            AudioItem i = p.get(k);
            s.append(i.uri + "|" + i.title + "|" + i.type + "|" + i.description + "\n");
        }
        // tones.m3u is the Audio476728 asset playlist. Its absolute entries point at port 8765,
        // not at this test's server.
        assertEquals("intro.wav|Intro|ASSET|i\n"
                + h + "songs/a.mp3|Song A|FILE|m\n"
                + "http://example.com:8000/live|Live one|STREAM|m\n"
                + h + "b.mp3|Mix 3|FILE|m\n"
                + "tone1.wav|Tones 1|ASSET|t\n"
                + "http://localhost:8765/files/tone3.wav|Tone three|FILE|t\n"
                + "http://localhost:8765/radio|Radio|STREAM|t\n"
                + h + "c.mp3|Pls 1|FILE|p\n"
                + "http://example.com/stream|Station|STREAM|p\n", s.toString());

        // unreadable playlists (missing asset, HTTP 404) give no tracks
        assertNull(new Playlist.PlaylistExpander(ID, "n").addTracks(new String[] {"missing.m3u", h + "none.m3u"},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"playlist", "playlist"}).build());
    }

    @Test
    public void cancelStopsExpansionAndLoad() throws Exception {
        // a cancel that reaches the manager first turns its next expansion and load into CANCELLED_*
        Audio476728_PlaylistManager m = Robolectric.buildIntentService(Audio476728_PlaylistManager.class).create().get();
        Audio476728_PlaylistManager.setLoadedPlaylist(template(ID));
        m.onStartCommand(pm("CANCEL"), 0, 1);
        m.onHandleIntent(expand());
        m.onHandleIntent(load(24 * HOUR));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got(), got().startsWith("[ERROR:CANCELLED_EXPANDING") && got().endsWith("ERROR:CANCELLED_LOADING]"));
        assertFalse(got(), got().contains("PLAYLIST_"));
        assertEquals(ID, got.get(0).getStringExtra(EX + "PLAYLIST_ID"));
        // The cancelled expansion did not save, even though expand() asks for a save afterwards.
        assertFalse(saved().exists());
        m.onDestroy();

        // a cancel during an HTTP read: /radio never ends, so only the cancel stops the expander
        File dir = tmp.newFolder();
        // The path is relative to the working directory.
        Files.copy(new File("stubs/server/files/tone3.wav").toPath(), new File(dir, "tone3.wav").toPath());
        server = new MediaServer();
        server.start(0, dir);
        final Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(ID, "n");
        final String radio = "http://localhost:" + server.getPort() + "/radio";
        // addTracks blocks on /radio inside thread t, so the cancel has to come from this thread.
        Thread t = new Thread(() -> e.addTracks(new String[] {radio},
                new String[] {"R"}, new String[] {""}, new String[] {"playlist"}));
        t.start();
        // Wait until the expander is running, then 300 ms more to show the read is still blocked.
        Host.pumpUntil(() -> e.isRunning());
        Thread.sleep(300);
        assertTrue(t.isAlive());
        e.cancel();
        t.join(5000);
        assertFalse(t.isAlive());
        assertTrue(e.isCancelled());
        assertFalse(e.isRunning());
        assertNull(e.build());
    }

    @Test
    public void managerErrorsAreBroadcastWithTheirStatus() throws Exception {
        Intent noName = load(0);
        noName.removeExtra(EX + "FILENAME");
        run(noName);
        // setUp cleared the loaded playlist, so there is nothing to expand or save.
        run(expand()); // nothing to expand
        run(pm("SAVE")); // nothing to save
        // Valid JSON with a save time but no items. Loading it reports NOT_LOADED:LOADING, not an
        // ERROR.
        write(saved(), "{\"saved\":1}"); // not a playlist file
        run(load(0));
        assertEquals("[ERROR:ERROR_LOADING, ERROR:ERROR_EXPANDING, ERROR:ERROR_SAVING, "
                + "PLAYLIST_NOT_LOADED:LOADING]", got());
        assertFalse(got.get(0).hasExtra(EX + "FILENAME"));
        // The third broadcast, the save error, names the file.
        assertEquals(FILE, got.get(2).getStringExtra(EX + "FILENAME"));
    }

    @Test
    public void onlyAPlaylistEntryNeedsExpansion() {
        // Compares the track-type and track-file arrays of two screens.
        assertTrue(Playlist.needsExpansion(Host.app(), R.array.Audio476728_track_types, R.array.Audio476728_track_files));
        assertFalse(Playlist.needsExpansion(Host.app(), R.array.Audio476717_track_types, R.array.Audio476717_track_files));
    }

    // ---------------------------------------------------------------------------------------

    private static ActivityController<Audio476728> open() {
        // setup() creates, starts and resumes the activity. The pump lets the manager's load,
        // expansion and save finish.
        ActivityController<Audio476728> c = Robolectric.buildActivity(Audio476728.class).setup();
        Host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the toolbar builds its menu
        return c;
    }

    private static String rows(Audio476728 a) {
        // Each item is rendered as title=type in adapter order; no adapter gives "[]".
        RecyclerView.Adapter<?> adapter = ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = ((AudioListAdapter) adapter).getItem(i);
            rows.add(item.title + "=" + item.type);
        }
        return rows.toString();
    }

    /** The manager's broadcasts so far: action, and ":status" when there is one. */
    private String got() {
        // Broadcasts wait on the main looper, so idling it first delivers any still pending.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Intent i : got) {
            String status = i.getStringExtra(EX + "STATUS");
            // The prefix is removed, giving for example "PLAYLIST_NOT_LOADED:NOT_FOUND".
            names.add(i.getAction().substring((PM + "broadcast.").length()) + (status != null ? ":" + status : ""));
        }
        return names.toString();
    }

    private static PlaylistStatus status() {
        // The status as the manager itself reads it back.
        return Audio476728_PlaylistManager.readStatus(Host.app());
    }

    private static File saved() {
        return new File(Host.app().getFilesDir(), FILE);
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /** Dates the saved file ageMs back and renames its third track. */
    private static void editSaved(long ageMs, String title) throws Exception {
        JSONObject o = new JSONObject(new String(Files.readAllBytes(saved().toPath()), "UTF-8"));
        // "saved" holds the save time in milliseconds. A positive ageMs moves it into the past, a
        // negative one into the future.
        o.put("saved", System.currentTimeMillis() - ageMs);
        // Items index 2 is the third track, "Radio" after an expansion.
        o.getJSONArray("items").getJSONObject(2).put("title", title);
        write(saved(), o.toString());
    }

    private static Playlist template(String id) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(Host.app());
        // Only the path is set; it becomes the ID of the built playlist.
        b.path = id;
        return b.build();
    }

    private static Intent pm(String action) {
        // An explicit intent to the manager class. Every request names FILE.
        return new Intent(PM + "action." + action, null, Host.app(), Audio476728_PlaylistManager.class)
                .putExtra(EX + "FILENAME", FILE);
    }

    private static Intent load(long maxAge) {
        return pm("LOAD").putExtra(EX + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent expand() {
        // Passes the resource IDs of the four parallel track arrays and asks for a save after
        // expanding.
        return pm("EXPAND").putExtra(EX + "FILES_RES_ID", R.array.Audio476728_track_files)
                .putExtra(EX + "TITLES_RES_ID", R.array.Audio476728_track_titles)
                .putExtra(EX + "DESCRIPTIONS_RES_ID", R.array.Audio476728_track_descriptions)
                .putExtra(EX + "TRACK_TYPES_RES_ID", R.array.Audio476728_track_types)
                .putExtra(EX + "SAVE_AFTER_EXPANDING", true);
    }

    private static void run(Intent intent) {
        // startService and then a pump, so the request's work and broadcasts are done before this
        // returns.
        Host.app().startService(intent);
        Host.pump();
    }
}
