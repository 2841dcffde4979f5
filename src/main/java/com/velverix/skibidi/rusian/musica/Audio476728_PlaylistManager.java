package com.velverix.skibidi.rusian.musica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476728_PlaylistManager extends IntentService {

    /**
     * The in-memory copy fills the status extra of broadcasts. The stored copy serves the static
     * is…() queries.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    // these fields are volatile because they're accessed both from the main
    // thread (onStartCommand, onDestroy) and from the worker thread.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * This is shared across the process and outlives the service. Broadcasts hand playlists over
     * through it.
     */
    private static Playlist loadedPlaylist;
    private static final String ACTION_PREFIX =
            "com.velverix.skibidi.rusian.musica.Audio476728.PlaylistManager.";
    /**
     * Extra keys use a different prefix from actions, so senders must build them from EXTRA_PREFIX
     * and not from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX =
            "com.velverix.skibidi.rusian.musica.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.velverix.skibidi.rusian.musica.Audio476728.PlaylistManager";

    private LocalBroadcastManager broadcastManager;

    public Audio476728_PlaylistManager() {
        // This names the worker thread that runs onHandleIntent. Intents are handled on it one at
        // a time, in order.
        super("Audio476728_PlaylistManager");
    }

    /**
     * Returns the common String prefix to be prefixed to all of the intent
     * actions that {@code this} Service listens for.  It's good practice to
     * prefix all intent actions with the package name to avoid conflicts.
     *
     * @return the common String prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Make a load playlist intent. Send this intent to start the service
     * so it loads a playlist.
     *
     * @param context the context used to build the intent
     * @param filename the playlist file to load
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_PREFIX + "action.LOAD",
                null, context, Audio476728_PlaylistManager.class);
        load.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

        // a max age of 0 disables the age check
        load.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);

        return load;
    }

    /**
     * Return a reference to the Playlist that was most recently loaded.
     * This might return null, and this does not ensure that a playlist
     * has already been successfully loaded.
     *
     * @return the playlist most recently loaded
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Set the static Playlist reference directly.
     * @param playlist the playlist to store
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Get the status of {@code this} {@link Audio476728_PlaylistManager} based on
     * its shared preference store.
     * @param context wrapper for this class
     * @return status of this manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        // setStatus must write this same file name for readStatus to see
        // the value.
        SharedPreferences settings = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException on a stored name that is no longer a constant,
        // so renaming a PlaylistStatus constant breaks reading values that are already stored.
        if (settings != null && settings.contains("STATUS"))
            storedStatus = PlaylistStatus
                    .valueOf(settings.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        return storedStatus;
    }

    /**
     * @param context wrapper used to read the stored status
     * @return whether the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context wrapper used to read the stored status
     * @return whether the stored status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING
                || status == PlaylistStatus.LOADING);
    }

    /**
     * @param context wrapper used to read the stored status
     * @return whether the stored status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING
                || status == PlaylistStatus.SAVING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also runs through the loader field, so while the status is SAVING the loader is
        // not marked cancelled. A save that is in progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // called on the main thread, so a cancel request can reach the
        // work that is running in onHandleIntent
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            // This runs on the main thread as soon as the intent arrives. Handled in
            // onHandleIntent, a cancel would wait in the queue until the current load or expansion
            // had finished, so it has to act here on the shared fields instead.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        // The cancel intent is still queued through super, so it later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                        EXTRA_PREFIX + "extra.FILENAME");
                // defaults to 24 hours
                long maxAge = intent.getLongExtra(
                        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // A null filename is left out of the error broadcast, while an empty one is sent
                // as it is.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load the playlist
                Playlist playlist = loadPlaylist(filename, maxAge);

                // was the load cancelled? did we get a playlist?
                if (cancelled || ((loader != null && loader.isCancelled()))
                              || ((expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // This branch covers STALE, NOT_FOUND, ERROR_LOADING and a failed open still
                    // marked LOADING. Receivers tell them apart by the status extra.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                    notLoaded.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoaded);
                }
            }
            else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getLoadedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                Playlist expanded = null;
                int filesId = intent.getIntExtra(
                        EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra(
                        EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                int descriptionsId = intent.getIntExtra(
                        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra(
                        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(
                        EXTRA_PREFIX + "extra.FILENAME");
                boolean save = intent.getBooleanExtra(
                        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                // An empty filename turns saving off. A null filename leaves it on, and
                // savePlaylist then reports ERROR_SAVING.
                if ("".equals(filename))
                    save = false;

                // was the expansion cancelled?
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                        if (expander != null) {
                            // All four resource ids must be supplied. A missing extra defaults to
                            // 0, which is never a valid resource id, so getStringArray throws
                            // Resources.NotFoundException.
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);

                            expander.author = playlist.author;
                            expander.created = playlist.created;
                            expander.description = playlist.description;
                            expander.tag = playlist.tag;

                            expanded = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // was the expander cancelled? did we get a playlist?
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                // did we get a playlist?
                else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);

                    if (save) {
                        // The save runs only after EXPANDED has been broadcast, so the status then
                        // moves on to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // This saves whatever the static reference holds, which may be an expanded
                // playlist. If nothing was loaded, it ends in ERROR_SAVING.
                savePlaylist(Audio476728_PlaylistManager.getLoadedPlaylist(),
                        intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
            }
            else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist file. It should be called within a background
     * thread/service.
     *
     * @param filename path of the playlist file to load
     * @param maxAge   if positive, the maximum age in milliseconds of the
     *                 file; an older file is not loaded and the status is
     *                 set to STALE
     * @return the loaded playlist, or null if nothing was loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status;
            try {
                // The time is taken before open, so time spent opening the file does not add to
                // the measured age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                // On cancel or failure the status stays LOADING from onHandleIntent. A failed open
                // that was not cancelled therefore reports PLAYLIST_NOT_LOADED with status
                // LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    // nothing was loaded; the status is left as it is
                    return playlist;
                }
                // A negative age means the file's modification time is later than now. With a
                // positive maxAge that also counts as stale. Example: now 100,000,000 and
                // lastModified 10,000,000 give an age of 90,000,000, which is over the 86,400,000
                // default, so the result is STALE.
                long loaderAge = now - loader.lastModified;
                if (maxAge > 0
                        && (loaderAge < 0 || loaderAge > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.read(this);
                this.setStatus(PlaylistStatus.FRESH); // all is good

                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the IOException one.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(status);
        }
        return playlist;
    }

    /**
     * Save the playlist to the specified filename. This needs to be run in
     * a background thread.
     * @param playlist the playlist to save
     * @param filename name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    this.setStatus(PlaylistStatus.SAVED);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (success) {
            broadcastPlaylistSaved(filename);
        } else {
            // This path covers a null playlist, a null or empty filename and a failed save. Each
            // one ends as ERROR_SAVING with an error broadcast.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Store the specified status, both in memory and in this app's shared
     * preferences, so that it can be read by {@link #readStatus(ContextWrapper)}.
     * @param status the status set this class to
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = this
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so another thread calling readStatus right after
                // this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast to the calling class that the specified file was successfully
     * loaded and a playlist returned.
     *
     * @param playlist the loaded playlist
     * @param filename the name of the file requested that was loaded
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // the playlist itself is handed over through the static reference
        Audio476728_PlaylistManager.setLoadedPlaylist(playlist);

        // The playlist itself is not put into the intent. Only the filename and id travel as
        // extras.
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast to the calling class that the playlist was expanded and
     * store the expanded playlist as the loaded one.
     *
     * @param expanded the expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist expanded) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The static reference is set before the broadcast, so receivers calling getLoadedPlaylist
        // get the expanded playlist.
        Audio476728_PlaylistManager.setLoadedPlaylist(expanded);

        broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
                expanded.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);

        saved.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * Broadcast an error together with the current status.
     *
     * @param filename the name of the file concerned, may be null
     * @param playlistId the id of the playlist concerned, may be null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ACTION_PREFIX + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);

        error.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(error);
    }
}
