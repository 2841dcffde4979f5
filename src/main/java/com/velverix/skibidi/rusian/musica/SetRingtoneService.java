/*
 * The work runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * track, its playlist folder and the sound type from the extras, and setSound carries them through
 * the steps. setSound checks the input, streams the audio through open into copy, registers the
 * new file with the media store and makes the inserted row the system default. Whether setSound
 * succeeds or throws, onHandleIntent sends a single result broadcast.
 */
package com.velverix.skibidi.rusian.musica;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Reports RINGTONE_SET or ERROR as a local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    /**
     * Action and extra names share this prefix so they cannot collide with other apps' broadcasts;
     * ERROR_MESSAGE uses its own extra namespace.
     */
    private static final String PREFIX = "com.velverix.skibidi.rusian.musica.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";
    private static final String ERROR_MESSAGE = "com.velverix.skibidi.rusian.musica.extra.ERROR_MESSAGE";
    /**
     * Applied separately to connecting and to each read, so a stalled download fails after 10 s of
     * silence.
     */
    private static final int TIMEOUT_MS = 10000;

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no work, and nothing is broadcast for it.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing extra gives 0, which matches no RingtoneManager type, so setSound rejects it
        // and an ERROR broadcast follows.
        int type = intent.getIntExtra(RINGTONE_TYPE, 0);
        Intent result;
        try {
            setSound(item, folder, type);
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set sound", e);
            result = new Intent(ERROR);
            // getMessage can be null, so toString (at least the exception class name) keeps the
            // message non-null.
            result.putExtra(ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // Every category on the intent must appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // An item without a URI is rejected before any folder is created or file written.
        if (item == null || item.uri == null || item.uri.length() == 0) {
            throw new IOException("No track");
        }
        String directory;
        String typeColumn;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IOException("Invalid type: " + type);
        }

        String extension = AudioCacheMap.extensionOf(item.uri);
        // With no usable title the base name of the URI names the file and the media store row.
        String title = item.title != null && item.title.length() > 0 ? item.title : AudioCacheMap.baseName(item.uri);
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // Characters that file systems reject are replaced, e.g. title "AC/DC: Live" gives "AC_DC_
        // Live" plus the extension.
        File target = new File(dir, title.replaceAll("[\\\\/:*?\"<>|]", "_") + extension);
        // The copy comes before any media store change; if it throws, copy has already deleted the
        // partial file.
        copy(open(item, folder), target);

        String path = target.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A sound set before from the same file is replaced, not listed twice.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(extension.substring(1)));
        // All four kind flags are cleared before the chosen one is set, so the row is listed as
        // exactly one kind of sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, Boolean.FALSE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Boolean.FALSE);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, Boolean.FALSE);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, Boolean.FALSE);
        values.put(typeColumn, Boolean.TRUE);
        Uri uri = getContentResolver().insert(contentUri, values);
        // Without a row URI there is nothing to make the default, so this is reported as a
        // failure.
        if (uri == null) {
            throw new IOException("Unable to add " + path + " to the media store");
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Assets come from the playlist folder; other tracks from their cached copy when there is
     * one, else from the URL (or local path) itself.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder, e.g. folder "rock" and URI
            // "song.mp3" open "rock/song.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // A cached copy is preferred over the network whenever getCachedPath returns a path.
        String cachedPath = AudioService.getCachedPath(item.uri);
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }
        if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            // Only a 200 response is read; any other status releases the connection and fails the
            // copy.
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri);
    }

    /** Copies and closes in; a partly written target is deleted. */
    private static void copy(InputStream in, File target) throws IOException {
        // done turns true only after the output closes without error, so a failed write or close
        // still deletes the target.
        boolean done = false;
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            done = true;
        } finally {
            // The input is closed even when the output file cannot be opened, because copy owns
            // the stream open returned.
            in.close();
            if (!done) {
                target.delete();
            }
        }
    }

    private static String mimeTypeOf(String extension) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An extension MimeTypeMap does not know still gives an audio type, e.g. "xyz" becomes
        // "audio/xyz".
        return type != null ? type : "audio/" + extension;
    }
}
