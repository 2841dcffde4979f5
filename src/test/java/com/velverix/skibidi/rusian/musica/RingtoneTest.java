/*
 * Checks that choosing a sound type from a track's context menu on each of three screens sets that
 * sound. The track is copied into the type's public folder, gets a media-store row and becomes the
 * default of that type. This holds past the write-settings and storage-permission hurdles, and
 * nothing is set on refusal. Host opens screens and picks menu items. The helpers script the
 * write-settings grant through app ops and the storage grant through the permission-request
 * result. reset() clears the three defaults, the media rows and the storage grant and allows write
 * settings, so each scenario starts with nothing set. assertSoundSet and assertNothingSet then
 * read back the defaults and Host.media's rows.
 */
package com.velverix.skibidi.rusian.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Issue 7: Ringtone / Notification sound / Alarm sound from the context menu of the three screens. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * TYPES and FOLDERS are parallel: index 0 is ringtone, 1 notification, 2 alarm. Menu items 1
     * to 3 map to index g - 1.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

    @Before
    public void setUp() throws Exception {
        Host.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    @Test
    public void ringtoneIsSetEndToEnd() throws Exception {
        for (Class<? extends Activity> screen : screens()) {
            // Every screen starts from the reset state, so one screen's results don't carry over
            // to the next.
            reset();
            writeSettings(false);
            shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            Activity a = Host.open(screen);
            // Track 0 and item 1, the ringtone, which is index 0 in assertSoundSet.
            Host.choose(a, 0, 1);
            // Write-settings grant: its confirmation, then the settings screen.
            confirm(Host.app().getString(R.string.write_settings_permission_request));
            // Confirming starts the settings screen for a result, aimed at this package.
            ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + Host.app().getPackageName(), settings.intent.getDataString());
            // The grant is switched on before the result returns, as it would be in the settings
            // screen.
            writeSettings(true);
            shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
            Host.pump();
            // Storage permission: its confirmation, then the system request.
            confirm(Host.app().getString(R.string.file_save_permission_request));
            // After the write-settings result, the screen asks for storage; granting it completes
            // the copy.
            grantRequested(a, true);
            assertSoundSet(0, screen);
        }
    }

    @Test
    public void menuGroupsMapToRingtoneNotificationAndAlarm() throws Exception {
        for (Class<? extends Activity> screen : screens()) {
            Activity a = Host.open(screen);
            for (int g = 1; g <= 3; g++) {
                // Storage already granted, then granted on request.
                reset();
                // First the permission is already held, so the sound is set without a request.
                // After the second reset it is denied and granted on request.
                shadowOf(Host.app()).grantPermissions(STORAGE);
                Host.choose(a, 0, g);
                assertSoundSet(g - 1, screen);
                reset();
                Host.choose(a, 0, g);
                grantRequested(a, true);
                assertSoundSet(g - 1, screen);
            }
        }
    }

    @Test
    public void refusalsSetNothing() throws Exception {
        for (Class<? extends Activity> screen : screens()) {
            Activity a = Host.open(screen);
            // Write-settings confirmation declined; grant not given in the settings screen.
            reset();
            writeSettings(false);
            Host.choose(a, 0, 2);
            // Declining the write-settings confirmation starts no settings screen.
            click(DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(a).getNextStartedActivityForResult());
            Host.choose(a, 0, 2);
            click(DialogInterface.BUTTON_POSITIVE);
            // Back from settings with the grant still off: nothing more is started.
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            Host.pump();
            assertNull(shadowOf(a).getNextStartedActivityForResult());
            // Storage permission refused, and its confirmation declined.
            writeSettings(true);
            Host.choose(a, 0, 2);
            grantRequested(a, false);
            // With rationale on, a confirmation comes first, and declining it sends no request.
            shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            Host.choose(a, 0, 2);
            click(DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(a).getNextStartedActivityForResult());
            assertNothingSet();
            reset();
            shadowOf(Host.app()).grantPermissions(STORAGE);
            // A live stream, then no external storage.
            if (screen != Audio476724.class) {
                Host.choose(a, 2, 1);
                // The toast starts with the chosen type's name.
                assertEquals("Ringtone: live streams can't be used", ShadowToast.getTextOfLatestToast());
            }
            // With storage unmounted, the alarm item only shows a toast. Storage is mounted again
            // before the checks that follow.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            Host.choose(a, 0, 3);
            assertEquals("Alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            assertNothingSet();
            // No telephony: no call ringtone offered, a notification sound still is.
            TelephonyManager phone = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            // Without telephony the ringtone item is gone, while item 2 still sets a notification
            // sound (index 1).
            assertNull(Host.menuItem(a, 0, 1));
            Host.choose(a, 0, 2);
            assertSoundSet(1, screen);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
    }

    // ---------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity>[] screens() {
        // A generic array can't be created directly, hence the raw array and the suppressed
        // warning.
        return new Class[] {Audio476717.class, Audio476724.class, Audio476728.class};
    }

    private static String title(Class<?> screen) {
        // The copied file is named after the first track's title, which differs for Audio476728.
        return screen == Audio476728.class ? "Tones 1" : "Tone one";
    }

    /** No sound set, no permission asked, storage not granted. */
    private void reset() {
        for (int type : TYPES) {
            // Setting null clears each of the three defaults.
            RingtoneManager.setActualDefaultRingtoneUri(Host.app(), type, null);
        }
        shadowOf(Host.app()).denyPermissions(STORAGE);
        shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        // Write settings is allowed unless a test turns it off.
        writeSettings(true);
        // Clearing the rows lets assertNothingSet and assertSoundSet see only what the current
        // step added.
        Host.media.rows.clear();
    }

    private static void writeSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
        // This app op decides whether the app may write system settings: allowed or errored.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void confirm(String message) {
        // The latest dialog must be showing and carry the expected message before it is confirmed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
    }

    private static void click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // The pump lets the click's effects run, such as starting the next screen or copying the
        // file.
        Host.pump();
    }

    /** Answers the storage permission request the screen made, as the system's permission screen does. */
    private void grantRequested(Activity a, boolean granted) {
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        // Robolectric records the permission request as an activity started for a result. A null
        // here means the screen never asked.
        assertNotNull("storage permission not requested", request);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(STORAGE, names[0]);
        if (granted) {
            // The grant has to be in place before the result arrives, in case the screen checks
            // the permission again.
            shadowOf(Host.app()).grantPermissions(STORAGE);
        }
        // The result has the shape the system gives it: the names and one result for each name.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        Host.pump();
        if (!granted) {
            // A denial must leave nothing set.
            assertNothingSet();
        }
    }

    /** The copied file in the type's public folder, its media-store entry, the default pointing at it. */
    private void assertSoundSet(int index, Class<?> screen) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(FOLDERS[index]), title(screen) + ".wav");
        // The asset's length is compared with the copy's length, which shows the whole file was
        // copied.
        AssetFileDescriptor asset = Host.app().getAssets().openFd(screen.getSimpleName() + "/tone1.wav");
        asset.close();
        assertEquals(asset.getLength(), file.length());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), TYPES[index]);
        // The media row the default URI points at; null if it points at none.
        ContentValues row = Host.media.row(sound);
        assertNotNull("no default " + FOLDERS[index] + " sound", row);
        assertEquals(file.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            // Exactly one flag is true: the one matching index.
            assertEquals(flags[i], i == index, row.getAsBoolean(flags[i]));
        }
        for (int i = 0; i < 3; i++) {
            if (i != index) {
                // The other two types' defaults must still be cleared.
                assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), TYPES[i]));
            }
        }
    }

    private void assertNothingSet() {
        // No media row was added and no default was set.
        assertTrue(Host.media.rows.isEmpty());
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type));
        }
    }
}
