/*
 * Tests AudioService through the screens' player controls, buttons, rows and toolbar menu. One
 * local receiver, registered in setUp, appends each state, seek position and error message
 * broadcast to its own list, so tests compare whole sequences. Tracks play on Robolectric's main
 * looper clock, which run advances; Host.pump then runs any services started. The controller holds
 * the open screen so restart and tearDown can take it through pause, stop and destroy; stopping
 * the server makes the radio station fail.
 */
package com.velverix.skibidi.rusian.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Issue 4: AudioService and the player controls, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Host.P plus "broadcast.", the prefix of the player's broadcast actions.
     */
    private static final String B = Host.P + "broadcast.";
    /**
     * States in broadcast order, as the names the STATE extra carries.
     */
    private final List<String> states = new ArrayList<String>();
    private final List<Integer> seeks = new ArrayList<Integer>();
    private final List<String> errors = new ArrayList<String>();
    private final MediaServer server = new MediaServer();
    /**
     * Null until open runs, which tearDown checks.
     */
    private ActivityController<? extends Activity> controller;
    private Activity a;

    @Before
    public void setUp() throws Exception {
        Host.start();
        server.start(8765, new File("stubs/server/files"));
        // One filter for the three actions; the default category is added so broadcasts carrying
        // it still match.
        IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        filter.addAction(B + "POSITION_CHANGED");
        filter.addAction(B + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Sorted by action suffix; anything else is the ERROR action.
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra(Host.P + "extra.STATE"));
                } else if (intent.getAction().endsWith("POSITION_CHANGED")) {
                    // -1 when a position broadcast lacks the extra.
                    seeks.add(intent.getIntExtra(Host.P + "extra.SEEK_POSITION", -1));
                } else {
                    errors.add(intent.getStringExtra(Host.P + "extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    // ---- helpers

    private void open(Class<? extends Activity> screen) {
        // setup takes the screen through create, start and resume; the pump then runs the services
        // it started, binds excluded.
        controller = Robolectric.buildActivity(screen).setup();
        a = controller.get();
        Host.pump();
    }

    private void restart() {
        // A new activity instance comes up, so any mode it shows afterwards must have been kept
        // outside the activity.
        controller.pause().stop().destroy();
        open(a.getClass());
    }

    private static AudioService svc() {
        return Host.service(AudioService.class);
    }

    private void layout() {
        // Window laid out at 480 x 800 so rows and controls have views and sizes.
        Host.list(a, 800);
    }

    private void tapRow(int i) {
        layout();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        Host.pump();
    }

    private void tap(int id) {
        // performClick returns true only when a click listener is set, so this also proves the
        // control is wired.
        assertTrue(a.findViewById(id).performClick());
        Host.pump();
    }

    private void menu(int id) {
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(id) != null);
        menu.performIdentifierAction(id, 0);
        Host.pump();
    }

    private void run(long ms) {
        // Advances the paused main looper's clock by ms, running the timers, position updates and
        // completions due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.pump();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return a.findViewById(id).getVisibility();
    }

    private String title() {
        return text(R.id.track_title);
    }

    private int drawableRes(int id) {
        // The resource id the indicator's drawable was created from, which tells the repeat icons
        // apart.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Object filter(int id) {
        // The tint applied to the image, compared between controls.
        return ((ImageView) a.findViewById(id)).getColorFilter();
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, svc().getState());
        assertEquals(title, title());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
    }

    private void assertStoppedControls() {
        assertEquals(AudioService.PlaybackState.Stopped, svc().getState());
        assertEquals(a.getString(R.string.no_track), title());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    // ---- one test per control group

    @Test
    public void playPauseResumeStop() {
        open(Audio476717.class);
        tapRow(0);
        assertPlaying("Tone one");
        // The label shows whole seconds, so "0:01" means a duration from 1000 to 1999 ms.
        assertEquals("0:01", text(R.id.time_total));
        run(600);
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, svc().getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        run(500);
        // While paused the current time blinks, hidden and shown in turn every 500 ms.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        run(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        run(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        tap(R.id.play);
        assertPlaying("Tone one");
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        int at = svc().getPosition();
        assertTrue("resumed at " + at, at >= 600 && at < 1000); // not restarted, not run on

        tap(R.id.stop);
        assertStoppedControls();
        // The full sequence: a resume goes straight to Playing without a second Preparing.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
    }

    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        open(Audio476717.class);
        tapRow(0);
        // Sequential order: Tone one, Tone two, Radio.
        tap(R.id.next);
        assertPlaying("Tone two");
        tap(R.id.next);
        assertPlaying("Radio");
        assertEquals("0:00", text(R.id.time_total)); // live: no duration
        tap(R.id.next);
        // Next from the last track wraps to the first, and previous from the first wraps back to
        // Radio.
        assertPlaying("Tone one"); // a manual next wraps
        tap(R.id.prev);
        assertPlaying("Radio");

        // Shuffle is turned on while Radio plays, so the shuffled order starts from Radio.
        tap(R.id.indicator_shuffle);
        List<String> cycle = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            tap(R.id.next);
            cycle.add(title());
        }
        assertEquals(3, new HashSet<String>(cycle).size());
        // Three nexts visit the other two tracks and then return to Radio, the start of the order.
        assertEquals("Radio", cycle.get(2)); // back to the start of the shuffled order
        // Previous walks back through the same shuffled order, not the sequential one.
        tap(R.id.prev);
        assertPlaying(cycle.get(1));
        tap(R.id.prev);
        assertPlaying(cycle.get(0));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(Audio476717.class);
        tapRow(1);
        layout();
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // x is 70% along the bar's track between its paddings, so a bar in milliseconds of a track
        // of about 1000 ms seeks near 700.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.7f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // Down and up at the same point make one seek, hence exactly one position broadcast.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        Host.pump();
        assertEquals(1, seeks.size());
        int ms = seeks.get(0);
        assertTrue("seeked to " + ms, Math.abs(ms - 700) < 50);
        assertTrue(svc().getPosition() >= ms && svc().getPosition() < ms + 200); // the clock may tick on
        // 700 ms is 0 whole seconds, so the label still reads "0:00".
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(Math.abs(bar.getProgress() - ms) < 200);
    }

    @Test
    public void shuffleAndRepeatControlsKeepTheirMode() {
        open(Audio476717.class);
        // The shuffle indicator's tint while off, which must differ from the accent tint on play.
        Object offTint = filter(R.id.indicator_shuffle);
        assertNotEquals(offTint, filter(R.id.play));
        tap(R.id.indicator_shuffle);
        assertModes(R.string.audio_shuffle_is_on, Playlist.PlaybackOrder.SHUFFLE, Playlist.RepeatMode.OFF);
        assertEquals(filter(R.id.play), filter(R.id.indicator_shuffle)); // accent colour
        // Each tap steps repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        tap(R.id.indicator_repeat);
        assertModes(R.string.repeating_current_song, Playlist.PlaybackOrder.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableRes(R.id.indicator_repeat));
        tap(R.id.indicator_repeat);
        assertModes(R.string.repeating_all_songs, Playlist.PlaybackOrder.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableRes(R.id.indicator_repeat));

        restart();
        // The modes set before the restart are still in force in the new screen.
        assertModes(R.string.repeating_all_songs, Playlist.PlaybackOrder.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
        tap(R.id.indicator_repeat);
        assertModes(R.string.repeat_is_off, Playlist.PlaybackOrder.SHUFFLE, Playlist.RepeatMode.OFF);
        tap(R.id.indicator_shuffle);
        assertModes(R.string.audio_shuffle_is_off, Playlist.PlaybackOrder.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(offTint, filter(R.id.indicator_shuffle));

        // the options-menu submenus, checked again after a restart
        menu(R.id.repeat_mode_single);
        // The submenus set both modes together; the indicators must follow them.
        menu(R.id.shuffle_mode_on);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableRes(R.id.indicator_repeat));
        assertEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
        restart();
        // Rebuilds the options menu so its checked items come from the restored modes.
        a.invalidateOptionsMenu();
        Host.pump();
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableRes(R.id.indicator_repeat));
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertModes(R.string.audio_shuffle_is_off, Playlist.PlaybackOrder.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(offTint, filter(R.id.indicator_shuffle));
    }

    private void assertModes(int toast, Playlist.PlaybackOrder order, Playlist.RepeatMode repeat) {
        // Each mode change shows a toast; only the latest is checked.
        assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
        assertEquals(order, svc().getPlaybackOrder());
        assertEquals(repeat, svc().getRepeatMode());
    }

    @Test
    public void optionsMenuStopStops() {
        open(Audio476717.class);
        tapRow(0);
        // A second of play before the options-menu stop.
        run(1000);
        menu(R.id.stop);
        assertStoppedControls();
    }

    /** The stop button newly wired in the other two screens, and their play path. */
    @Test
    public void otherScreensPlayAndStop() throws Exception {
        open(Audio476724.class);
        tapRow(1);
        assertPlaying("Tone three");
        tap(R.id.stop);
        assertStoppedControls();
        // Closed before the next screen opens, so only one screen drives the service.
        controller.pause().stop().destroy();

        open(Audio476728.class);
        // Rows of this screen arrive after setup, so the layout is redone on each poll until all
        // three children exist.
        Host.pumpUntil(() -> {
            layout();
            return ((RecyclerView) a.findViewById(R.id.recycler)).getChildCount() == 3;
        });
        tapRow(1);
        assertPlaying("Tone three");
        // The same tone as in the first screen, with a duration label of one second.
        assertEquals("0:01", text(R.id.time_total));
        tap(R.id.stop);
        assertStoppedControls();
    }

    // ---- rules

    @Test
    public void completionFollowsTheRepeatMode() {
        open(Audio476724.class);
        // The first tap turns repeat from OFF to ONE_TRACK.
        tap(R.id.indicator_repeat); // ONE_TRACK
        tapRow(0);
        states.clear();
        // 1100 ms is past the tone's end, so completion has happened.
        run(1100);
        assertPlaying("Tone one");
        // The track replays without a Stopped between, and the index stays on row 0.
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals(0, svc().getPlaylist().getCurrentIndex());

        tap(R.id.indicator_repeat); // ALL_TRACKS
        tapRow(1);
        // With ALL_TRACKS, completion of the last row wraps to the first.
        run(1100);
        assertPlaying("Tone one");

        tap(R.id.indicator_repeat); // OFF
        run(1100);
        // With repeat off, Tone one completes into Tone three; Tone three's completion then stops
        // the player and clears the index to -1.
        assertPlaying("Tone three");
        states.clear();
        run(1100);
        assertEquals("[Stopped]", states.toString());
        assertStoppedControls();
        assertEquals(-1, svc().getPlaylist().getCurrentIndex());

        // Shuffled: a tapped row starts the order, each track plays once, then the player stops.
        tap(R.id.indicator_shuffle);
        String[] titles = {"Tone one", "Tone three"};
        for (int row = 0; row < 2; row++) {
            // Each round starts shuffled from the tapped row, plays the other track next, and then
            // stops.
            tapRow(row);
            tap(R.id.pause);
            tap(R.id.play); // resuming keeps the order
            assertPlaying(titles[row]);
            run(1100);
            assertPlaying(titles[1 - row]);
            run(1100);
            assertStoppedControls();
        }
    }

    /** Playlist.advance/previous in shuffled order: repeat all wraps and off ends at the order's end. */
    @Test
    public void shuffledOrderAtTheEnds() {
        open(Audio476717.class);
        Playlist p = svc().getPlaylist();
        // Set on the field directly, without a shuffle of the order, which the loop does.
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        boolean reordered = false;
        // A shuffle can keep the sequential order, so rounds repeat, up to 60, until one puts
        // something other than track 2 after track 1.
        for (int round = 0; round < 60 && !reordered; round++) {
            p.setCurrentIndex(1);
            p.shuffle();
            // The order starts at the current track, index 1; the two manual advances fill the
            // other slots.
            int[] order = {1, -1, -1};
            for (int i = 1; i < 3; i++) {
                p.advance(Playlist.AdvanceReason.MANUAL);
                order[i] = p.getCurrentIndex();
            }
            assertEquals(3, new HashSet<Integer>(Arrays.asList(order[0], order[1], order[2])).size());
            reordered = order[1] != 2;
            p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // ALL_TRACKS: an automatic advance from the order's last track wraps to its first,
            // index 1.
            p.advance(Playlist.AdvanceReason.AUTOMATIC);
            assertEquals(1, p.getCurrentIndex());
            // Previous steps back through the shuffled order, first to its last entry, then to its
            // middle one.
            p.previous();
            assertEquals(order[2], p.getCurrentIndex());
            p.previous();
            assertEquals(order[1], p.getCurrentIndex());
            p.setCurrentIndex(order[2]);
            p.repeatMode = Playlist.RepeatMode.OFF;
            // With repeat off, an automatic advance from the order's last track ends playback at
            // index -1.
            p.advance(Playlist.AdvanceReason.AUTOMATIC);
            assertEquals(-1, p.getCurrentIndex());
        }
        assertTrue("shuffle never changed the order", reordered);
    }

    @Test
    public void aSourceThatFailsShowsTheError() throws Exception {
        server.stop(); // the station is off the air
        open(Audio476717.class);
        // Row 2 is the radio station, which cannot be reached.
        tapRow(2);
        String message = a.getString(R.string.error_playing_track, "Radio");
        assertEquals(message, title());
        assertEquals(AudioService.PlaybackState.Stopped, svc().getState());
        // Exactly one error broadcast, carrying the same message the title shows.
        assertEquals("[" + message + "]", errors.toString());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        tapRow(0); // the player is usable again
        assertPlaying("Tone one");

        // a failure while playing (MediaPlayer.OnErrorListener)
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        shadowOf((MediaPlayer) field.get(svc())).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Host.pump();
        assertEquals(a.getString(R.string.error_playing_track, "Tone one"), title());
        assertEquals(AudioService.PlaybackState.Stopped, svc().getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // The second failure adds a second error broadcast.
        assertEquals(2, errors.size());
    }
}
