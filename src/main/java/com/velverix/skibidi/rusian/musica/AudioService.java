/*
 * Plays the tracks of a Playlist shared with the screens through one MediaPlayer whose callbacks
 * and posted work run on the main looper. Requests arrive as PLAY, PAUSE, STOP, PREV and NEXT
 * intents; playIndex resolves a track to an asset, a saved cache copy or its network uri and
 * prepares it asynchronously, and onPrepared seeks and starts it. Every state change goes through
 * setState, which copies the state into the playlist, sends local broadcasts and enters or leaves
 * the foreground. A PLAY naming a playlist that is not set yet is held until a playlist manager
 * reports that playlist loaded through the static hooks, which reach the running instance through
 * a weak reference.
 */
package com.velverix.skibidi.rusian.musica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Bound and started player of the Playlist it shares with the screens. One MediaPlayer, driven
 * on the main thread: actions arrive through onStartCommand, results leave as local broadcasts,
 * and the service stays in the foreground while a track prepares or plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * STATE_CHANGED broadcasts carry these as name(), so renaming a constant changes what
     * receivers read.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Screens get these strings through the getters at the end of the class.
     */
    private static final String ACTION_PLAY = "com.velverix.skibidi.rusian.musica.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.velverix.skibidi.rusian.musica.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.velverix.skibidi.rusian.musica.audio.action.STOP";
    private static final String ACTION_PREV = "com.velverix.skibidi.rusian.musica.audio.action.PREV";
    private static final String ACTION_NEXT = "com.velverix.skibidi.rusian.musica.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.velverix.skibidi.rusian.musica.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.velverix.skibidi.rusian.musica.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.velverix.skibidi.rusian.musica.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.velverix.skibidi.rusian.musica.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.velverix.skibidi.rusian.musica.broadcast.ERROR";

    /**
     * TRACK_INDEX and the PLAYLIST_ID, PLAYLIST_MANAGER_PREFIX, TITLE and PLAYLIST_LOAD_INTENT
     * extras are read from PLAY intents; PLAYER_TYPE, STATE, SEEK_POSITION, NOW_PLAYING_TEXT and
     * ERROR_MESSAGE go out on broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = "com.velverix.skibidi.rusian.musica.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.velverix.skibidi.rusian.musica.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.velverix.skibidi.rusian.musica.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.velverix.skibidi.rusian.musica.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.velverix.skibidi.rusian.musica.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.velverix.skibidi.rusian.musica.extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_ID = "com.velverix.skibidi.rusian.musica.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.velverix.skibidi.rusian.musica.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.velverix.skibidi.rusian.musica.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.velverix.skibidi.rusian.musica.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Name of the cache map shared with AudioCacheService; saved copies and play progress are
     * looked up in it by track uri.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 0xA5A0;

    /** The running instance, for the playlist managers' hooks. */
    private static volatile WeakReference<AudioService> instance;

    /** Millisecond offset for the next track that prepares; reset once used. */
    public int startPosition;

    /**
     * The static hooks post here, so playlistLoaded and playlistExpanded run on the main thread
     * together with onStartCommand and the player callbacks, and the fields need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /** The track in the player and its index in the playlist it was started from. */
    private AudioItem currentItem;
    /**
     * -1 until the first playIndex; play compares it with the requested index to decide whether a
     * paused track is resumed.
     */
    private int currentIndex = -1;
    /** The current track is read from a network URI, not from an asset or a cached file. */
    private boolean streaming;
    /**
     * When set, onPrepared starts from the percent saved in the cache instead of from
     * startPosition.
     */
    private boolean resumeOnLoad;
    /** Offset taken from startPosition when the current track started preparing. */
    private int pendingOffset;
    /**
     * The text last broadcast, so setState sends NOW_PLAYING_TEXT_CHANGED only when the text
     * differs.
     */
    private String lastNowPlayingText = "";

    /** A PLAY waiting for its playlist to be loaded by a playlist manager. */
    private Intent deferredPlay;
    private String deferredPlaylistId;
    private BroadcastReceiver deferredReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the hooks can reach this instance; onDestroy clears it again.
        instance = new WeakReference<AudioService>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        // The player holds a partial wake lock while it plays, so the CPU keeps running with the
        // screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Channels exist only from API 26; below that the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters a waiting PLAY's receiver so it is not left in the broadcast manager after
        // the service is gone.
        cancelDeferredPlay();
        // Progress is saved only for a prepared track, whose duration and position the player can
        // report.
        if (hasTrack()) {
            saveProgress();
        }
        // player is null after this, so nothing may use it once the service is destroyed.
        player.release();
        player = null;
        state = PlaybackState.Stopped;
        if (playlist != null) {
            playlist.playerState = PlaybackState.Stopped;
        }
        // true also removes the notification.
        stopForeground(true);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            cancelDeferredPlay();
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // previous and advance move the playlist's index; playIndexOrStop plays the new
                // index or, when it is out of range, stops and ends the service.
                playIndexOrStop(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playIndexOrStop(playlist.getCurrentIndex());
            }
        }
        // The system does not restart a killed service for this mode unless a new command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Posting moves the work onto the main looper whatever thread calls it; with no running
     * instance the call does nothing.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        final AudioService service = instance != null ? instance.get() : null;
        if (service != null && p != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(p);
                }
            });
        }
    }

    public static void onPlaylistExpanded(final Playlist p) {
        final AudioService service = instance != null ? instance.get() : null;
        if (service != null && p != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistExpanded(p);
                }
            });
        }
    }

    private void playlistLoaded(Playlist p) {
        // Only the playlist named by the waiting PLAY is taken; any other loaded playlist is
        // ignored.
        if (deferredPlay != null && p.id != null && p.id.equals(deferredPlaylistId)) {
            Intent play = deferredPlay;
            // The wait is cleared and the playlist set first, so play finds a matching id and goes
            // on instead of deferring again.
            cancelDeferredPlay();
            setPlaylist(p);
            play(play);
        }
    }

    private void playlistExpanded(Playlist p) {
        // The manager saves the expansion before it handles the next request, so loading again
        // now finds the file.
        if (deferredPlay != null && p.id != null && p.id.equals(deferredPlaylistId)) {
            sendLoadIntent();
        }
    }

    private void play(Intent intent) {
        // Example: a PLAY for playlist B while A is set is held; the same PLAY arriving after B is
        // set plays at once.
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            deferPlay(intent, playlistId);
            return;
        }
        // A PLAY without an id uses the playlist already set; a missing or empty one makes it do
        // nothing.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // A missing index means the playlist's current one; an invalid one, e.g. 7 in a five-track
        // list, falls back to 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Resuming needs the same index and the same uri and type, so when the playlist changed
        // under a paused track the new track is prepared rather than the old audio resumed.
        if (state == PlaybackState.Paused && index == currentIndex
                && AudioItem.areSameTrack(playlist.get(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // A shuffled order starts again from the chosen track.
        if (playlist.playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
            playlist.setCurrentIndex(index);
            playlist.shuffle();
        }
        playIndex(index);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Saving on pause lets a later resume-on-load start near this point.
            player.pause();
            saveProgress();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (hasTrack()) {
            saveProgress();
        }
        // reset drops the source, so any later PLAY prepares the track again.
        player.reset();
        setState(PlaybackState.Stopped);
        // Ends a started service; a screen still bound keeps it alive until it unbinds.
        stopSelf();
    }

    private void playIndexOrStop(int index) {
        if (playlist.isValidIndex(index)) {
            playIndex(index);
        } else {
            stop();
        }
    }

    private void playIndex(int index) {
        // The outgoing track's progress is saved before reset, after which its position can no
        // longer be read.
        if (hasTrack()) {
            saveProgress();
        }
        player.reset();
        AudioItem item = playlist.get(index);
        playlist.setCurrentIndex(index);
        currentItem = item;
        currentIndex = index;
        streaming = false;
        // startPosition is used once: tracks after this one start at 0 unless a caller sets it
        // again.
        pendingOffset = startPosition;
        startPosition = 0;
        // Sent before the source is set, so screens hear of the new track even when it then fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder, e.g. folder rock and uri a.mp3
                // open rock/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                readTags(item, fd, null);
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned; the tags are read before that.
                fd.close();
            } else {
                // A saved copy is used before the network, and tags are read only from local
                // sources.
                String path = getCachedPath(item.uri);
                if (path != null) {
                    player.setDataSource(path);
                    readTags(item, null, path);
                } else {
                    player.setDataSource(item.uri);
                    // Only this branch sets streaming; isStreaming reports it while the player is
                    // not stopped.
                    streaming = true;
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // A missing asset and a bad uri both end here, with the state Stopped and the error
            // broadcast.
            fail(item);
            return;
        }
        setState(PlaybackState.Preparing);
        // prepareAsync returns at once; onPrepared or onError follows later on the main looper.
        player.prepareAsync();
    }

    /** Stops after a source that cannot be played; the ERROR broadcast comes last. */
    private void fail(AudioItem item) {
        player.reset();
        setState(PlaybackState.Stopped);
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        sendError(title);
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The offset is taken and cleared first, so another prepare does not reuse it.
        int offset = pendingOffset;
        pendingOffset = 0;
        if (resumeOnLoad) {
            CacheItem cached = getCacheItem(currentItem.uri);
            int duration = mp.getDuration();
            if (cached != null && cached.progress > 0 && duration > 0) {
                // Saved progress is a percent. Example: duration 240000 ms and progress 25 give
                // 60000 ms; the long product keeps duration times progress from overflowing int on
                // long tracks.
                offset = (int) ((long) duration * cached.progress / 100);
            }
        }
        // Live streams never seek, whatever offset was asked for.
        if (offset > 0 && !currentItem.type.isLive()) {
            mp.seekTo(offset);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }
        // The playlist picks the next index for an automatic advance; an out-of-range result stops
        // playback and ends the service.
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        playIndexOrStop(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // after it.
        if (currentItem != null) {
            fail(currentItem);
        }
        return true;
    }

    private void deferPlay(Intent intent, String playlistId) {
        // Only one PLAY waits at a time; a newer one replaces the older one and its receiver.
        cancelDeferredPlay();
        deferredPlay = intent;
        deferredPlaylistId = playlistId;
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The title shows as now-playing text while the playlist loads.
        if (title != null) {
            Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            text.putExtra(EXTRA_NOW_PLAYING_TEXT, title);
            broadcast(text);
        }
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // The manager's two failure broadcasts are named from the prefix; either one gives up
            // the waiting PLAY.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            // With DEFAULT listed, the filter matches these actions whether or not the broadcast
            // carries that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            deferredReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    giveUpDeferredPlay();
                }
            };
            broadcastManager.registerReceiver(deferredReceiver, filter);
        }
        sendLoadIntent();
    }

    private void sendLoadIntent() {
        // The manager's load request comes as a PendingIntent inside the PLAY; without one the
        // PLAY cannot be completed and is given up.
        PendingIntent load = deferredPlay.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (load == null) {
            giveUpDeferredPlay();
            return;
        }
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            giveUpDeferredPlay();
        }
    }

    private void giveUpDeferredPlay() {
        if (deferredPlay == null) {
            return;
        }
        String title = deferredPlay.getStringExtra(EXTRA_TITLE);
        cancelDeferredPlay();
        sendError(title != null ? title : "");
        // The service ends only when nothing is prepared or playing, so a failed load does not cut
        // off the current track.
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
    }

    private void cancelDeferredPlay() {
        if (deferredReceiver != null) {
            broadcastManager.unregisterReceiver(deferredReceiver);
            deferredReceiver = null;
        }
        deferredPlay = null;
        deferredPlaylistId = null;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist's copy is what the list rows read to show the state on the current
            // track.
            playlist.playerState = newState;
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(changed);
        String text = getNowPlayingText();
        if (!text.equals(lastNowPlayingText)) {
            lastNowPlayingText = text;
            Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcast(textChanged);
        }
        // Foreground only while preparing or playing; Paused keeps the notification and Stopped
        // removes it.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification(text));
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    private void sendError(String title) {
        Intent error = new Intent(BROADCAST_ERROR);
        // The title is the format argument of error_playing_track.
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title));
        broadcast(error);
    }

    private void broadcast(Intent intent) {
        // Receivers of these local broadcasts must list CATEGORY_DEFAULT in their filters, because
        // a filter matches only when it contains every category of the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The content intent reopens the screen that owns the playlist. */
    private Notification buildNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null) {
            String owner = playlist.ownerClassName;
            if (owner == null || owner.length() == 0) {
                // Without an owner the activity class is taken from the folder, e.g. folder
                // RockScreen gives com.velverix.skibidi.rusian.musica.RockScreen.
                owner = "com.velverix.skibidi.rusian.musica." + playlist.folder;
            }
            Intent open = new Intent();
            open.setClassName(this, owner);
            open.putExtra("fromNotification", true);
            // SINGLE_TOP with CLEAR_TOP brings an open screen to the front instead of stacking a
            // new one.
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and replaces its
            // extras on each build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private static CacheItem getCacheItem(String key) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        return map != null ? map.getItem(key) : null;
    }

    /** Absolute path of the saved copy of the track, or null when there is none on disk. */
    static String getCachedPath(String key) {
        CacheItem cached = getCacheItem(key);
        // An entry counts only when it is marked cached, names a file and that file still exists.
        if (cached != null && cached.isCached && cached.fileName != null && cached.fileName.length() > 0
                && new File(cached.fileName).exists()) {
            return cached.fileName;
        }
        return null;
    }

    /** Stores how far into the current track the player is, in percent. */
    private void saveProgress() {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        int duration = player.getDuration();
        if (map != null && currentItem != null && !currentItem.type.isLive() && duration > 0) {
            // Example: at 90000 ms of 180000 ms it stores 50.
            map.setProgress(currentItem.uri, (int) (100L * player.getCurrentPosition() / duration));
        }
    }

    /** Fills artist, album and year of a local track (asset or cached file) from its tags. */
    private static void readTags(AudioItem item, AssetFileDescriptor fd, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (fd != null) {
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } else {
                retriever.setDataSource(path);
            }
            // A null result leaves artist, album and year as they were.
            TrackInfo info = TrackInfo.from(retriever);
            if (info != null) {
                item.artist = info.artist;
                item.album = info.album;
                item.year = info.year;
            }
        } catch (RuntimeException e) {
            // no readable tags: the fields stay as they were
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    /**
     * Read in onPrepared, so it applies to tracks that finish preparing after the call.
     */
    public void setResumeOnLoad(boolean resume) {
        resumeOnLoad = resume;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Repeat mode and play order are the playlist's own fields, so they come with it. */
    public void setPlaylist(Playlist p) {
        // The player is not touched; the track in it keeps its index from the previous playlist
        // until the next playIndex.
        playlist = p;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        // streaming is reset only by the next playIndex, so the state check hides it after a stop.
        return streaming && state != PlaybackState.Stopped;
    }

    /** A track is prepared: playing or paused. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getPosition() {
        // -1 while preparing or stopped.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Live streams report -1 as well, since they have no fixed length.
        if (!hasTrack() || currentItem.type.isLive()) {
            return -1;
        }
        return player.getDuration();
    }

    public void seekTo(int ms) {
        if (hasTrack() && !currentItem.type.isLive()) {
            // POSITION_CHANGED carries the requested offset, not the position the player settles
            // on.
            player.seekTo(ms);
            Intent moved = new Intent(BROADCAST_POSITION_CHANGED);
            moved.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(moved);
        }
    }

    /** Title (else the URI's last segment) of the track in the player; empty when stopped. */
    public String getNowPlayingText() {
        if (state == PlaybackState.Stopped || currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? AudioCacheMap.baseName(currentItem.uri) : "";
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        // Screens build their command intents from these getters.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
