package com.velverix.skibidi.rusian.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Issue 7: Ringtone / Notification sound / Alarm sound from the context menu of the three screens. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

    private MediaStoreStandIn media;

    /** The device's media store: keeps the inserted rows, answers their MIME type. */
    public static class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public String getType(Uri uri) {
            ContentValues row = row(uri);
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            int n = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) != null && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    rows.set(i, null);
                    n++;
                }
            }
            return n;
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }

        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        ContentValues row(Uri uri) {
            int id = uri == null ? 0 : (int) ContentUris.parseId(uri);
            return id > 0 && id <= rows.size() ? rows.get(id - 1) : null;
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ShadowContentResolver.registerProviderInternal("0@media", media); // the user-qualified form RingtoneManager uses
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    @Test
    public void ringtoneIsSetEndToEnd() throws Exception {
        for (Class<? extends Activity> screen : screens()) {
            reset();
            writeSettings(false);
            shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            Activity a = open(screen);
            choose(a, 0, 1);
            // Write-settings grant: its confirmation, then the settings screen.
            confirm(Host.app().getString(R.string.write_settings_permission_request));
            ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + Host.app().getPackageName(), settings.intent.getDataString());
            writeSettings(true);
            shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
            Host.pump();
            // Storage permission: its confirmation, then the system request.
            confirm(Host.app().getString(R.string.file_save_permission_request));
            grantRequested(a, true);
            assertSoundSet(0, screen);
        }
    }

    @Test
    public void menuGroupsMapToRingtoneNotificationAndAlarm() throws Exception {
        for (Class<? extends Activity> screen : screens()) {
            Activity a = open(screen);
            for (int g = 1; g <= 3; g++) {
                // Storage already granted, then granted on request.
                reset();
                shadowOf(Host.app()).grantPermissions(STORAGE);
                choose(a, 0, g);
                assertSoundSet(g - 1, screen);
                reset();
                choose(a, 0, g);
                grantRequested(a, true);
                assertSoundSet(g - 1, screen);
            }
        }
    }

    @Test
    public void refusalsSetNothing() throws Exception {
        for (Class<? extends Activity> screen : screens()) {
            Activity a = open(screen);
            // Write-settings confirmation declined; grant not given in the settings screen.
            reset();
            writeSettings(false);
            choose(a, 0, 2);
            click(DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(a).getNextStartedActivityForResult());
            choose(a, 0, 2);
            click(DialogInterface.BUTTON_POSITIVE);
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            Host.pump();
            assertNull(shadowOf(a).getNextStartedActivityForResult());
            // Storage permission refused, and its confirmation declined.
            writeSettings(true);
            choose(a, 0, 2);
            grantRequested(a, false);
            shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            choose(a, 0, 2);
            click(DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(a).getNextStartedActivityForResult());
            assertNothingSet();
            reset();
            shadowOf(Host.app()).grantPermissions(STORAGE);
            // A live stream, then no external storage.
            if (screen != Audio476724.class) {
                choose(a, 2, 1);
                assertEquals("Ringtone: live streams can't be used", ShadowToast.getTextOfLatestToast());
            }
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            choose(a, 0, 3);
            assertEquals("Alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            assertNothingSet();
            // No telephony: no call ringtone offered, a notification sound still is.
            TelephonyManager phone = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(menuItem(a, 0, 1));
            choose(a, 0, 2);
            assertSoundSet(1, screen);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
    }

    // ---------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity>[] screens() {
        return new Class[] {Audio476717.class, Audio476724.class, Audio476728.class};
    }

    private static String title(Class<?> screen) {
        return screen == Audio476728.class ? "Tones 1" : "Tone one";
    }

    /** No sound set, no permission asked, storage not granted. */
    private void reset() {
        for (int type : TYPES) {
            RingtoneManager.setActualDefaultRingtoneUri(Host.app(), type, null);
        }
        shadowOf(Host.app()).denyPermissions(STORAGE);
        shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        writeSettings(true);
        media.rows.clear();
    }

    private static void writeSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static Activity open(Class<? extends Activity> screen) throws Exception {
        final Activity a = Robolectric.buildActivity(screen).setup().get();
        Host.pumpUntil(() -> Host.list(a, 800).getAdapter() != null && Host.list(a, 800).getAdapter().getItemCount() > 1);
        return a;
    }

    /** The row's long-press menu as the window builds it; the item of that group or null. */
    private static MenuItem menuItem(Activity a, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        Host.list(a, 800).getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void choose(Activity a, int row, int group) {
        MenuItem item = menuItem(a, row, group);
        assertNotNull("no menu item of group " + group, item);
        a.onContextItemSelected(item);
        Host.pump();
    }

    private static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
    }

    private static void click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        Host.pump();
    }

    /** Answers the storage permission request the screen made, as the system's permission screen does. */
    private void grantRequested(Activity a, boolean granted) {
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("storage permission not requested", request);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(STORAGE, names[0]);
        if (granted) {
            shadowOf(Host.app()).grantPermissions(STORAGE);
        }
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        Host.pump();
        if (!granted) {
            assertNothingSet();
        }
    }

    /** The copied file in the type's public folder, its media-store entry, the default pointing at it. */
    private void assertSoundSet(int index, Class<?> screen) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(FOLDERS[index]), title(screen) + ".wav");
        AssetFileDescriptor asset = Host.app().getAssets().openFd(screen.getSimpleName() + "/tone1.wav");
        asset.close();
        assertEquals(asset.getLength(), file.length());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), TYPES[index]);
        ContentValues row = media.row(sound);
        assertNotNull("no default " + FOLDERS[index] + " sound", row);
        assertEquals(file.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            assertEquals(flags[i], i == index, row.getAsBoolean(flags[i]));
        }
        for (int i = 0; i < 3; i++) {
            if (i != index) {
                assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), TYPES[i]));
            }
        }
    }

    private void assertNothingSet() {
        assertTrue(media.rows.isEmpty());
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type));
        }
    }
}
