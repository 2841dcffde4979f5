/*
 * Drives the three screens Audio476717, Audio476724 and Audio476728 under Robolectric and checks
 * several behaviours: their track lists, row taps, long-press context menus, options menu items,
 * activity recreation and share intents. It also tests TimeFormatter, AudioItem parsing and
 * parceling, and aspect-ratio measuring. Each test starts Host and a MediaServer on port 8765
 * serving stubs/server/files, so the remote track at URL3 resolves, and tearDown stops the server.
 * The private helpers build on each other: row lays the list out and picks a view holder, tap
 * clicks it, longPress reads the dialog's menu items, and choose clicks the entry of a group id
 * and returns the started intent.
 */
package com.velverix.skibidi.rusian.musica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issues 2, 3 and 9: the three screens' lists, row taps, context and options menus, restarts, sharing. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The remote track served by the MediaServer started in setUp. Its port must match the 8765
     * passed there, and tests compare it with the service's current uri and with share text.
     */
    private static final String URL3 = "http://localhost:8765/files/tone3.wav";

    /**
     * JUnit makes a new ScreensTest for each test, so each start in setUp pairs with one stop in
     * tearDown on this instance.
     */
    private final MediaServer server = new MediaServer();

    @Before
    public void setUp() throws Exception {
        Host.start();
        // The relative path resolves against the working directory, so tests must run from the
        // project root.
        server.start(8765, new File("stubs/server/files"));
    }

    @After
    public void tearDown() {
        // Stopping frees port 8765 so the next test's server can bind the same port again.
        server.stop();
    }

    /**
     * Runs setup (create, start, resume, visible), then pumps Host before returning, so callers
     * inspect the screen after that pump. It returns the controller so tests can recreate or
     * destroy the activity.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls).setup();
        Host.pump();
        return c;
    }

    /** Lays the window out (height px) and returns the list. */
    private static View row(Activity a, int i) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out. So i must be
        // among the rows that fit the 800 px list, and the result is that holder's itemView.
        return Host.list(a, 800).findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View v, int id) {
        // The cast means id must name a TextView inside v. The CharSequence becomes a String for
        // assertEquals.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String title(Activity a) {
        // Searching from the decor view finds the now-playing title wherever it sits in the
        // window.
        return text(a.getWindow().getDecorView(), R.id.track_title);
    }

    private static void tap(Activity a, int i) {
        row(a, i).performClick();
        // Pumping after the click lets the next assertion see the tap's effects, such as service
        // state and title.
        Host.pump();
    }

    /** Long-presses row i and returns the context menu's items as shown. */
    private static List<MenuItem> longPress(Activity a, int i) {
        // performLongClick returns true only when a listener handled the press, so a row without a
        // context menu fails here.
        assertTrue(row(a, i).performLongClick());
        // Assumes the long press showed an AlertDialog and that it is the latest dialog.
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<MenuItem> items = new ArrayList<MenuItem>();
        // Items are kept in display order, so an index here is the list position choose passes to
        // performItemClick.
        for (int k = 0; k < lv.getAdapter().getCount(); k++) items.add((MenuItem) lv.getAdapter().getItem(k));
        return items;
    }

    private static String groups(List<MenuItem> items) {
        StringBuilder b = new StringBuilder();
        // Joins the group ids with commas and no trailing separator; for example, items in groups
        // 6, 1 and 2 give "6,1,2", and an empty list gives "".
        for (MenuItem m : items) b.append(b.length() > 0 ? "," : "").append(m.getGroupId());
        return b.toString();
    }

    /** Chooses the context-menu entry of group g on row i as a user would; returns the started activity. */
    private static Intent choose(Activity a, int i, int g) {
        // Long-pressing first makes the new menu dialog the latest one, so the ListView below
        // belongs to it.
        List<MenuItem> items = longPress(a, i);
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int k = 0; k < items.size(); k++) {
            // Only the first item whose group id is g is clicked, at its display index k.
            if (items.get(k).getGroupId() == g) {
                shadowOf(lv).performItemClick(k);
                Host.pump();
                // Returns the intent the click started, or null if it started none.
                return shadowOf(a).getNextStartedActivity();
            }
        }
        // The message lists what was shown, for example "no group 4 in 6,1,2".
        throw new AssertionError("no group " + g + " in " + groups(items));
    }

    private static void assertShare(Intent send, String text) {
        // send must be non-null, so a choice that started no activity fails here with a
        // NullPointerException.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void eachScreenListsItsTracks() {
        // Row titles for each screen, indexed by s in the same order as the screens array below.
        String[][] expected = {
                {"Tone one", "Tone two", "Radio"},
                {"Tone one", "Tone three"},
                {"Tones 1", "Tone three", "Radio"}};
        Class<?>[] screens = {Audio476717.class, Audio476724.class, Audio476728.class};
        AudioListAdapter adapter = null;
        // adapter is replaced on each pass, so after the loop it holds the Audio476728 adapter,
        // which the type checks below use.
        for (int s = 0; s < 3; s++) {
            Activity a = open(screens[s].asSubclass(Activity.class)).get();
            RecyclerView list = Host.list(a, 800);
            // The screen's simple name is the failure message, so a count mismatch names the
            // screen.
            assertEquals(screens[s].getSimpleName(), expected[s].length, list.getAdapter().getItemCount());
            for (int i = 0; i < expected[s].length; i++) assertEquals(expected[s][i], text(row(a, i), R.id.row_title));
            adapter = (AudioListAdapter) list.getAdapter();
        }
        // the last screen's rows come from the expanded tones.m3u
        assertEquals(AudioItem.Type.ASSET, adapter.getItem(0).type);
        assertEquals(AudioItem.Type.FILE, adapter.getItem(1).type);
        assertEquals(URL3, adapter.getItem(1).uri);
        assertEquals(AudioItem.Type.STREAM, adapter.getItem(2).type);
    }

    @Test
    public void tappingARowPlaysItWithThemedControls() {
        Audio476724 a = open(Audio476724.class).get();
        assertEquals("No track", title(a));
        // Row 1 of Audio476724 is "Tone three", the remote file, so the service's current uri must
        // then be URL3.
        tap(a, 1);
        AudioService service = Host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(URL3, service.getCurrentItem().uri);
        assertEquals("Tone three", title(a));
        // Only the prefix is fixed, so the status text may carry more after "Playing".
        assertTrue(text(row(a, 1), R.id.row_status).startsWith("Playing"));
        // coloured from the theme: controls on colorPrimary, text and buttons in the toolbar theme's textColorPrimary (white 87 %)
        assertEquals(0xFF3F51B5, ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xDEFFFFFF, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
        // PorterDuffColorFilter compares colour and mode, so the play icon must be tinted SRC_IN
        // in exactly that colour.
        assertEquals(new PorterDuffColorFilter(0xDEFFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageView) a.findViewById(R.id.play)).getColorFilter());
    }

    @Test
    public void longPressOpensTheTrackMenu() {
        Audio476724 a = open(Audio476724.class).get();
        // Tapping row 0 first makes the asset the current track before its menu is read.
        tap(a, 0);
        List<MenuItem> asset = longPress(a, 0);
        // These are the group ids in display order. Row 1, the remote file, shows a different
        // list, checked below.
        assertEquals("6,1,2,3,4,14,16,17,18", groups(asset));
        // Index 0 holds group 6 and index 4 holds group 4, so these titles tie "Track info" to 6
        // and "Share" to 4, the groups choose is given elsewhere.
        assertEquals("Track info", asset.get(0).getTitle().toString());
        assertEquals("Share", asset.get(4).getTitle().toString());
        assertEquals("6,1,2,3,4,11,12,13,19,14,18", groups(longPress(a, 1)));
    }

    @Test
    public void restartKeepsCurrentTrackAndRepeatMode() {
        ActivityController<Audio476717> c = open(Audio476717.class);
        tap(c.get(), 1);
        // One press after playing "Tone two" sets repeat-current-track, as the toast confirms.
        c.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // recreate destroys and rebuilds the activity through the same controller, so c.get() then
        // returns the new instance.
        c.recreate();
        Host.pump();
        Audio476717 a = c.get();
        assertEquals("Tone two", title(a));
        assertTrue(text(row(a, 1), R.id.row_status).startsWith("Playing"));
        // A second press gives "all tracks" only if the mode set before the restart survived it.
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.service(AudioService.class).getRepeatMode());
        // Stopping before destroy keeps this playback out of the launched-screen checks below.
        Host.choose(a, 1, 17); // Stop
        c.pause().stop().destroy();

        // Launched to play a track: a rotation leaves that track playing on.
        for (Class<? extends Activity> screen : new Class[] {Audio476717.class, Audio476724.class}) {
            ActivityController<? extends Activity> launched = Robolectric.buildActivity(screen,
                    new Intent(Host.app(), screen).putExtra("AutoPlayTrack", 0)).setup();
            Host.pump();
            AudioService player = Host.service(AudioService.class);
            assertTrue(player.isPlaying());
            // Advances the main looper clock by 400 ms so the track has played past 400 before the
            // recreate.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            launched.recreate();
            Host.pump();
            // A position of at least 400 after recreate shows the track went on rather than
            // starting again from 0.
            assertTrue(screen + " restarted the track", player.getPosition() >= 400);
            Host.choose(launched.get(), 0, 17); // Stop
            launched.pause().stop().destroy();
        }
    }

    @Test
    public void shareFromContextMenuEndsWithARemoteTracksUrl() {
        Audio476724 a = open(Audio476724.class).get();
        // Row 0 is an asset, so its text has no URL; row 1 is remote, so URL3 follows the title
        // after a space.
        assertShare(choose(a, 0, 4), "Listening to Tone one");
        assertShare(choose(a, 1, 4), "Listening to Tone three " + URL3);
    }

    @Test
    public void optionsShareSendsNowPlayingText() {
        Audio476728 a = open(Audio476728.class).get();
        tap(a, 1);
        // Fires the options item with id share while row 1, "Tone three", is playing.
        shadowOf(a).clickMenuItem(R.id.share);
        assertShare(shadowOf(a).getNextStartedActivity(), "Listening to Tone three " + URL3);
        // untitled: the URL once, its last segment as the title
        ((AudioListAdapter) Host.list(a, 800).getAdapter()).getItem(1).title = "";
        // The adapter item is changed in place, so the row is tapped again to make the now-playing
        // view pick up the empty title.
        tap(a, 1);
        assertEquals("tone3.wav", title(a));
        shadowOf(a).clickMenuItem(R.id.share);
        assertShare(shadowOf(a).getNextStartedActivity(), "Listening to tone3.wav " + URL3);
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() {
        Audio476717 a = open(Audio476717.class).get();
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        // With nothing played yet, the item only shows this toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        tap(a, 2);
        RecyclerView list = Host.list(a, 800);
        // The height of one laid-out row. Shrinking the list to it leaves one visible row, so the
        // first visible position is the row scrolled into view.
        int rowHeight = list.getChildAt(0).getHeight();
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        // Re-laying out applies the current scroll position, which is still the top here.
        shrink(list, rowHeight); // shows one row
        assertEquals(0, lm.findFirstVisibleItemPosition());
        // Clearing toasts lets the null check below prove the second click showed none.
        ShadowToast.reset();
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        // Lays out again so the scroll the menu item requested takes effect before the check.
        shrink(list, rowHeight);
        assertEquals(2, lm.findFirstVisibleItemPosition());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Measures and lays out at exactly 480 by height px, so RecyclerView binds only the rows that
     * fit.
     */
    private static void shrink(View list, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
    }

    @Test
    public void aspectRatioImageViewMeasuring() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // 200x100 image; sizes in px
        assertEquals("300x150", Host.measure(a, "width", null, 300, 300, false));   // height follows width
        assertEquals("600x300", Host.measure(a, "height", null, 300, 300, false));  // width follows height
        // Width-first gives 300x150 and height-first gives 600x300, and only 300x150 fits the
        // 300x300 offered.
        assertEquals("300x150", Host.measure(a, "width|height", null, 300, 300, false)); // fits both ways
        // reference view 400 wide, widthRatio 0.5, padding 10: content 180 wide => 200x110
        assertEquals("200x110", Host.measure(a, "width|height", "0.5", 300, 300, true));
        // ratios of 1 ignore the reference view
        assertEquals("300x160", Host.measure(a, "width|height", "1.0", 300, 300, true));
    }

    @Test
    public void timeFormatter() {
        // 65999 ms is 65.999 s, shown as 1:05, so milliseconds are dropped rather than rounded.
        assertEquals("1:05", TimeFormatter.format(65999));
        // 36125000 ms is 36125 s, that is 10 h 2 min 5 s, and minutes are padded to two digits
        // once hours appear.
        assertEquals("10:02:05", TimeFormatter.format(36125000));
        // Negative input is shown as zero.
        assertEquals("0:00", TimeFormatter.format(-1));
    }

    @Test
    public void audioItemTypesAndParcel() {
        // The leading space and mixed case are still read as ASSET. An empty type with an http uri
        // gives FILE, while an unknown word with a relative path, or two nulls, give ASSET.
        assertEquals(AudioItem.Type.ASSET, AudioItem.Type.parse(" Asset", "http://h/a"));
        assertEquals(AudioItem.Type.FILE, AudioItem.Type.parse("", "http://h/a.mp3"));
        assertEquals(AudioItem.Type.ASSET, AudioItem.Type.parse("song", "a.mp3"));
        assertEquals(AudioItem.Type.ASSET, AudioItem.Type.parse(null, null));

        AudioItem item = new AudioItem(URL3, "Tone three", null, AudioItem.Type.FILE);
        item.album = "Al";
        item.year = "1999";
        Parcel p = Parcel.obtain();
        // After writing, the read position is at the end, so it is reset to 0 before reading back.
        p.writeParcelable(item, 0);
        p.setDataPosition(0);
        // The class loader lets readParcelable find AudioItem's CREATOR.
        AudioItem back = p.readParcelable(AudioItem.class.getClassLoader());
        p.recycle();
        assertEquals(URL3, back.uri);
        assertEquals("Tone three", back.title);
        // Fields left null come back null, not empty.
        assertNull(back.description);
        assertEquals("Al", back.album);
        assertNull(back.artist);
        assertEquals("1999", back.year);
        assertEquals(AudioItem.Type.FILE, back.type);
        // The copy counts as the same track as the original.
        assertTrue(item.isSameTrack(back));
    }
}
