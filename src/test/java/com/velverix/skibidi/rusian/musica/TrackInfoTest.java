/*
 * Checks the Track info entry (group 6) of the track context menu on the three screens. Asset and
 * remote-file tags come from ShadowMediaMetadataRetriever registrations, and the stream's station
 * status comes from the MediaServer on port 8765. trackInfo chooses the entry, pumps until managed
 * dialog 2 exists, and checks that progress dialog 3 is gone; text then reads a section, or null
 * when the section is hidden. Further tests cover StreamMetadata.parse, falling back to the item's
 * own fields on failure, a stream answering a plain page being fetched only once, and cancelling
 * the progress dialog before the held fetch runs.
 */
package com.velverix.skibidi.rusian.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Issue 6: the context menu's Track info (group 6) in the three screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The dialog's lines are expected to be joined with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Metadata for the remote file is registered under this exact string as a DataSource.
     */
    private static final String REMOTE = "http://localhost:8765/files/tone3.wav";

    /**
     * Not final because startServer replaces it, letting a test stop the station and start a new
     * one on the same port.
     */
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        Host.start();
        startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void startServer() throws Exception {
        // A new instance each time, rather than restarting the stopped one.
        server = new MediaServer();
        server.start(8765, new File("stubs/server/files"));
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // The retriever gets setDataSource(fd, offset, length), which the host names "asset@offset".
        for (Class<? extends Activity> screen : screens()) {
            String folder = screen.getSimpleName();
            AssetFileDescriptor fd = Host.app().getAssets().openFd(folder + "/tone1.wav");
            // The descriptor is opened only to learn the asset's start offset, which is read from
            // the object after closing.
            fd.close();
            long offset = fd.getStartOffset();
            DataSource source = DataSource.toDataSource("asset@" + offset);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            // Registered as 19990101 but expected back as year 1999.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "19990101");
            Activity a = Host.open(screen);
            Dialog info = trackInfo(a, 0);
            assertEquals(firstRow(screen)[0], text(info, R.id.title_text));
            assertEquals(firstRow(screen)[1], text(info, R.id.description_text));
            assertEquals("Ann", text(info, R.id.artist_text));
            assertEquals("Tones", text(info, R.id.album_text));
            assertEquals("1999", text(info, R.id.year_text));
            // An asset has no station status, so that section must be hidden.
            assertNull(text(info, R.id.shoutcast_text));
            assertNoSpinner(a);
            if (screen == Audio476717.class) {
                // tone2 has no tags: nothing of tone1's stays on screen.
                info.dismiss();
                info = trackInfo(a, 1);
                assertEquals("Tone two", text(info, R.id.title_text));
                assertEquals("A high tone", text(info, R.id.description_text));
                assertNull(text(info, R.id.artist_text));
                assertNull(text(info, R.id.album_text));
                assertNull(text(info, R.id.year_text));
            }
        }
    }

    @Test
    public void liveStreamShowsStationStatus() throws Exception {
        // An open raw connection makes the station report one current listener while the dialogs
        // are read; finally closes it.
        Socket listener = new Socket("localhost", 8765);
        try {
            listener.getOutputStream().write("GET /radio HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
            assertTrue(listener.getInputStream().read() > 0); // the station counts us
            // The lines are online, current and unique listeners, peak, then max and bitrate from
            // MediaServer's constants, joined by NL.
            String status = "Online" + NL + "1 current, 1 unique listeners" + NL + "1 peak" + NL
                    + MediaServer.MAX_LISTENERS + " max" + NL + MediaServer.BITRATE + " kbps";
            Dialog info = trackInfo(Host.open(Audio476717.class), 2);
            // The row's own title, a blank line, then the song title from the station status.
            assertEquals("Radio" + NL + NL + "tone3", text(info, R.id.title_text));
            assertEquals(status, text(info, R.id.shoutcast_text));
            assertEquals("The tone station", text(info, R.id.description_text));
            assertNull(text(info, R.id.artist_text));
            // Row 2 of Audio476728 is also the "Radio" stream, so it shows the same status.
            info = trackInfo(Host.open(Audio476728.class), 2);
            assertEquals("Radio" + NL + NL + "tone3", text(info, R.id.title_text));
            assertEquals(status, text(info, R.id.shoutcast_text));
        } finally {
            listener.close();
        }
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        // Keyed by the URL string itself, unlike an asset's offset-based key.
        DataSource source = DataSource.toDataSource(REMOTE);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bob");
        // This time the year comes from METADATA_KEY_YEAR rather than a date.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
        Activity a = Host.open(Audio476724.class);
        Dialog info = trackInfo(a, 1);
        assertEquals("Tone three", text(info, R.id.title_text));
        assertEquals("A tone to download", text(info, R.id.description_text));
        assertEquals("Bob", text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertEquals("2004", text(info, R.id.year_text));
        assertNoSpinner(a);
        info = trackInfo(Host.open(Audio476728.class), 1);
        assertEquals("Tone three", text(info, R.id.title_text));
        assertEquals("Bob", text(info, R.id.artist_text));
    }

    @Test
    public void streamMetadataParse() {
        // Seven comma-separated fields sit inside the body: current, online, peak, max, unique,
        // bitrate, then the song title, which keeps any further commas.
        StreamMetadata m = StreamMetadata.parse("<HTML><BODY>3,1,7,32,5,128,Song, with, commas</BODY></HTML>");
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.online);
        assertEquals(7, m.peakListeners);
        assertEquals(32, m.maxListeners);
        assertEquals(5, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Song, with, commas", m.getSongTitle());
        // Six fields, a non-numeric field, or text without a body each give null.
        assertNull(StreamMetadata.parse("<body>3,1,7,32,5,Song</body>"));
        assertNull(StreamMetadata.parse("<body>3,1,x,32,5,128,Song</body>"));
        assertNull(StreamMetadata.parse("3,1,7,32,5,128,Song"));
    }

    @Test
    public void failuresShowTheItemsOwnFields() throws Exception {
        // An asset that can't be opened.
        for (Class<? extends Activity> screen : screens()) {
            Activity a = Host.open(screen);
            RecyclerView list = Host.list(a, 800);
            ((AudioListAdapter) list.getAdapter()).getItem(0).uri = "missing.wav";
            Dialog info = trackInfo(a, 0);
            assertEquals(firstRow(screen)[0], text(info, R.id.title_text));
            assertEquals(firstRow(screen)[1], text(info, R.id.description_text));
            assertNull(text(info, R.id.artist_text));
            assertNoSpinner(a);
        }
        // The station is down: the item's own fields, and the stream is not asked again.
        server.stop();
        Activity a = Host.open(Audio476717.class);
        Dialog info = trackInfo(a, 2);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("The tone station", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
        info.dismiss();
        startServer();
        // With the server back, a fresh fetch would add the song under the title, so a plain
        // "Radio" shows no second request.
        info = trackInfo(a, 2);
        assertEquals("Radio", text(info, R.id.title_text));
    }

    @Test
    public void streamThatIsNoStationIsNotAskedAgain() throws Exception {
        server.stop();
        // Atomic because the server thread writes it while the test thread reads it.
        final AtomicInteger requests = new AtomicInteger();
        final ServerSocket page = new ServerSocket();
        // Reuse is set before bind so the port can be taken right after the MediaServer released
        // it.
        page.setReuseAddress(true);
        page.bind(new java.net.InetSocketAddress(8765));
        // Answers every connection with an HTML page whose body has no status fields, then closes
        // it. The loop ends when page.close makes accept throw.
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket s = page.accept();
                    requests.incrementAndGet();
                    s.getInputStream().read(new byte[4096]);
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\n\r\n<html><body>Hello</body></html>".getBytes("US-ASCII"));
                    s.close();
                }
            } catch (Exception e) {
                // closed
            }
        });
        thread.start();
        try {
            for (Class<? extends Activity> screen : new Class[] {Audio476717.class, Audio476728.class}) {
                requests.set(0);
                Activity a = Host.open(screen);
                Dialog info = trackInfo(a, 2);
                assertEquals("Radio", text(info, R.id.title_text));
                // One request after the first dialog.
                assertEquals(1, requests.get());
                info.dismiss();
                info = trackInfo(a, 2);
                assertEquals("Radio", text(info, R.id.title_text));
                // Still one after the second dialog, so the screen did not ask the page again.
                assertEquals(1, requests.get());
            }
        } finally {
            page.close();
            // Waits up to 5 s for the thread, which exits once closing the socket breaks accept.
            thread.join(5000);
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        final List<Runnable> held = new ArrayList<Runnable>();
        // Background tasks are collected in held instead of run, so the progress dialog is showing
        // before any fetch happens.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            int[] rows = {2, 1, 0}; // stream, remote file, asset
            for (int i = 0; i < 3; i++) {
                // Index i pairs Audio476717 with row 2, Audio476724 with row 1 and Audio476728
                // with row 0.
                Activity a = Host.open(screens()[i]);
                held.clear();
                Host.choose(a, rows[i], 6);
                Dialog progress = ShadowDialog.getLatestDialog();
                assertTrue(progress instanceof ProgressDialog && progress.isShowing());
                assertFalse(held.isEmpty()); // the fetch has not run yet
                // Cancelling first and only then running the held tasks checks that a fetch
                // finishing after cancel opens no dialog.
                progress.cancel();
                Host.pump();
                for (Runnable r : held) {
                    r.run();
                }
                Host.pump();
                assertFalse(progress.isShowing());
                assertNull(shadowOf(a).getDialogById(3));
                assertNull(shadowOf(a).getDialogById(2));
                // The progress dialog is still the latest, so nothing new opened after the cancel.
                assertTrue(ShadowDialog.getLatestDialog() == progress);
            }
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    // ---------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity>[] screens() {
        // The order matters: cancellingTheProgressDialogStopsTheFetch pairs index i with rows[i].
        return new Class[] {Audio476717.class, Audio476724.class, Audio476728.class};
    }

    /** Title and description of the first row (tone1.wav, an asset) of a screen. */
    private static String[] firstRow(Class<?> screen) {
        // Audio476728's first row comes from the playlist and has its own title and description.
        return screen == Audio476728.class ? new String[] {"Tones 1", "Tones from the playlist"}
                : new String[] {"Tone one", "A low tone"};
    }

    /** Track info on a row: the progress dialog (3), then the info dialog (2) once the fetch is done. */
    private static Dialog trackInfo(final Activity a, int row) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it (a device at every show)
        // and its removeDialog leaves the dialog on screen: dialogs are looked up by id here.
        a.removeDialog(2);
        Host.choose(a, row, 6);
        // Pumps until the info dialog is registered under id 2.
        Host.pumpUntil(() -> shadowOf(a).getDialogById(2) != null);
        assertNull("progress dialog not removed", shadowOf(a).getDialogById(3));
        Dialog info = shadowOf(a).getDialogById(2);
        assertTrue(info.isShowing());
        return info;
    }

    /** A section's text, or null when the section is hidden. */
    private static String text(Dialog d, int id) {
        TextView view = (TextView) d.findViewById(id);
        // GONE and INVISIBLE both count as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertNoSpinner(Activity a) throws Exception {
        // Each screen keeps its spinner flag under a different field name, and none is checked for
        // Audio476728.
        String name = a instanceof Audio476717 ? "progressWhenReady" : a instanceof Audio476724 ? "progressPending" : null;
        if (name != null) {
            // getDeclaredField looks only in the runtime class, so the field must be declared on
            // the screen class itself, not on a superclass.
            java.lang.reflect.Field f = a.getClass().getDeclaredField(name);
            f.setAccessible(true);
            assertFalse("refresh spinner started", f.getBoolean(a));
        }
    }
}
