/*
 * Shows a playlist of audio tracks and drives a separately bound player service and a cache
 * service from it. onCreate builds the playlist straight from resource arrays or, when those
 * resources need expansion, asks a playlist manager service to load or expand it. The manager
 * answers through PlaylistManagerReceiver, which swaps the shared playlist field, redraws the list
 * and hands the playlist to the player. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves, cancels, unbinds and unregisters, so player, cache and
 * receiver references are live only between those calls. Player broadcasts update the seek bar,
 * time labels, title and play or pause buttons, and cache broadcasts start CacheRefreshTask, which
 * reconciles each track's cache record with files on disk and the player's state.
 */
package com.velverix.skibidi.rusian.musica;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click, adapter item-click and context-menu listener, so taps on the control
 * bar, rows and long-press menus all land in methods of this class and share its playlist, service
 * and preference state.
 */
public class Audio476717 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnContextMenuCreateListener {

    private static boolean flagEnabled = true;

    /**
     * One instance for all screens of this class; isParentReachable asks it with the "material"
     * key, and the base activity uses the answer for its up navigation.
     */
    private static AndromoActivity.ParentReachability activityHelper
            = new AndromoActivity.ParentReachability();

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event". It is called right after
     * playback, refresh and context actions next to getActivityTitleForAnalytics.
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio476717_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Compared by isUrlNew so a live stream URL equal to it is not queried for metadata again. It
     * is written to and read back from the saved instance state under the "LastBad7Html" key, and
     * is volatile so a write on any thread is seen by later reads on the main thread.
     */
    volatile String lastBadUrl;

    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live dialog,
     * refreshTrackInfo reapplies it in a posted runnable, and showTrackInfo resets it to 0 so a
     * newly fetched item opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These texts feed refreshTrackInfo. They are filled by applyTrackMetadata and carried through
     * the saved bundle, so a track info dialog restored after recreation can be redrawn without
     * fetching again. An empty or null value hides that row of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched. It is set before showDialog(TRACK_INFO_PROGRESS),
     * read by onPrepareDialog to start the fetch, and cleared when results arrive, on cancel, on
     * an asset open failure and in onDestroy. It is parcelled into the saved state, and a restored
     * one makes onCreate treat track info as pending.
     */
    AudioItem pendingItem;
    /**
     * The fetch that is running, kept so that cancelling the progress dialog and onDestroy can
     * cancel it; null while nothing is being fetched.
     */
    MetadataTask metadataTask;
    /**
     * Holds at most one reconciliation at a time. startCacheSync cancels the previous task before
     * starting another, and onStop cancels and drops it so no task outlives the bound cache
     * service.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Runs off the main thread and walks every track of the activity's playlist to correct the
     * cache service's records: saved flags are dropped when caching is off or the file is gone,
     * finished downloads become saved or reset, queued downloads resume when allowed, and playback
     * states follow the player. It returns whether anything changed, so onPostExecute redraws the
     * list only when needed.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Must be set before execute, as every step reads the playlist, services and file checks
         * through it; startCacheSync assigns it right after construction.
         */
        Audio476717 audio;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist current = audio.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is touched and false comes back,
            // so no redraw follows.
            if (current != null && audio.audioCacheService != null) {

                // Both preferences are read once per run, so a change made while the walk is in
                // progress takes effect on the next sync.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoResume = CachePreferences.isAutoResumeEnabled();

                // With a bound player the walk also syncs the playing, paused and stopped states;
                // without one only the saved-file checks of the else branch run.
                if (audio.audioService != null) {
                    // When the player holds some other playlist, the current track is
                    // AudioItem.empty() rather than the player's item, and currentPlaylist stays
                    // false for the checks further down.
                    boolean currentPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                    AudioItem currentTrack = currentPlaylist ?
                            audio.audioService.getCurrentItem() : AudioItem.empty();

                    int size = audio.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked before each track so cancel(true) from startCacheSync or onStop
                        // ends the walk between records rather than at its end.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = audio.playlist.get(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameTrack(currentTrack);
                            // Only tracks the cache service already has a record for are
                            // reconciled here; tracks without one are left to the player-state
                            // step below.
                            if (audio.audioCacheService.isItemCached(url)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(url);
                                // A saved record loses its saved flag when caching has since been
                                // disabled, or when its fileName is null, empty or no longer
                                // exists on disk, as isCachedFileOnDisk checks.
                                if (cacheItem.isCached) {
                                    if (!cacheEnabled ||
                                            !audio.isCachedFileOnDisk(cacheItem.fileName)
                                            ) {
                                        audio.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // A finished but not yet saved download is promoted to saved
                                    // only if caching is on and its file exists; otherwise the
                                    // record returns to NONE. Both outcomes change what the row
                                    // shows, so changed is set either way.
                                    if (cacheEnabled &&
                                            audio.isCachedFileOnDisk(cacheItem.fileName)
                                    ) {
                                        audio.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued download is requeued only when auto-resume is on and
                                // the track is cacheable and not live; a live or non-cacheable
                                // queued track keeps its state.
                                if (autoResume &&
                                    state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() &&
                                        !track.type.isLive()) {
                                        audio.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if (
                                  (state == CacheItem.CacheState.PLAYING ||
                                          state == CacheItem.CacheState.STREAMING)
                                  && (!currentPlaylist || !isCurrent)
                                  ) {
                                    // A record still marked PLAYING or STREAMING for a track the
                                    // player is no longer on, or while the player holds another
                                    // playlist, is set to STOPPED so the row stops showing it as
                                    // active.
                                    audio.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The player's own track gets its current state written here, after
                            // the steps above: playing maps to STREAMING or PLAYING depending on
                            // isStreaming, paused maps to PAUSED.
                            if (currentPlaylist && isCurrent) {
                                CacheItem.CacheState state;
                                if (audio.audioService.isPlaying()) {
                                    state = audio.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (audio.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Any state that is neither playing nor paused leaves the
                                    // record as it is and skips the changed flag for this track.
                                    continue;
                                }
                                audio.audioCacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only file presence is reconciled; queued, playing and
                    // streaming states are left untouched until a player is bound.
                    int size = audio.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = audio.playlist.get(i);
                        if (track != null) {
                            String url = track.uri;
                            if (audio.audioCacheService.isItemCached(url)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(url);
                                if (cacheItem.isCached) {
                                    if (!cacheEnabled ||
                                            !audio.isCachedFileOnDisk(cacheItem.fileName)
                                    ) {
                                        audio.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled &&
                                            audio.isCachedFileOnDisk(cacheItem.fileName)
                                    ) {
                                        audio.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask hands results to onPostExecute as an Object, where
            // it is cast back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The redraw is skipped after cancellation, when nothing changed, or when the list
            // view is gone; notifyDataSetChanged redraws every row, since any row's cache state
            // may have changed.
            if (!isCancelled() &&
                    ((Boolean)result).booleanValue() &&
                    audio.recycler != null) {
                RecyclerView.Adapter adapter = audio.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Inflates the layout whose ids this class looks up: recycler, seekbar, the time and title
        // labels, the control buttons and the ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        // 50 is the request code requestWriteSettings uses to open the write-settings screen. If
        // access was granted there, the stored ringtone request goes on to the storage permission
        // step; if not, the stored request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set, since the dialog's negative button and cancel
                // paths reset them to -1 before this result can arrive.
                if (pendingRequestType != -1 && pendingRequestCode != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestCode);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }
        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Player service object taken from the binder in playerConnection and cleared in onDestroy. It
     * is null until the first bind completes, so the methods that use it test it or go through
     * isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set in cacheConnection and set to null in onStop. When it is null, the context menu starts
     * AudioCacheService by intent instead, and CacheRefreshTask does nothing.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All four receivers are registered on this process-local manager in onStart and unregistered
     * in onStop, so broadcasts reach this screen only while it is started.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheObserver cacheObserver;

    /**
     * Connection for the player service, bound in onStart and, if not yet bound, from playTrack
     * with the play intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // audioService may come out null here, which is why the steps below each test it
            // before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed as soon as the player is known, so a track already playing or
            // paused shows its position, title and buttons.
            updatePlaybackUi();
            isProgressLoggingEnabled();
            // A paused player on this playlist makes the elapsed-time label blink, the same as
            // when a Paused broadcast arrives later.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }
            // If the player already holds a non-empty playlist matching this one, the activity
            // adopts the player's instance, so both share one object with its current index and
            // order. A player with no or an empty playlist is given this screen's playlist, while
            // a player busy with a non-matching playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeOnLoad(isCacheStatusEnabled());
                        isCacheStatusEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(isCacheStatusEnabled());
                }
                isCacheStatusEnabled();
                // An index from the launching intent wins over a plain autoplay request. Both are
                // cleared once used, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the saved preferences, falling back to the
            // playlist or player values when no preferences object is available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private boolean retainedInstance;
    /**
     * True when the track resources need the playlist manager to expand them. It decides between
     * building the playlist in place and loading or expanding it, whether onRestart refreshes, and
     * whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to be played once both the playlist and the player are ready;
     * refreshList and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * The text last given to the title label, kept even when the label view is missing.
     * updatePlaybackUi and AudioServiceReceiver compare it with the no_track string, and it is
     * saved across recreation.
     */
    private String statusText;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache file names are set before loading, and startCacheSync runs only after
            // audioCacheService is assigned, because CacheRefreshTask does nothing without it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.loadCache("Audio476717_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clears only the local flags; audioCacheService is set to null in onStop instead.
            cacheBound = false;
            cacheObserver = null;
            isCacheStatusEnabled();
        }
    };

    @Override
    protected void onRestart() {
        PlaylistStatus status;

        super.onRestart();
        // Only an expandable playlist is refreshed on return. An EXPANDED status from the manager
        // starts another expansion, and a SAVED one reloads the stored playlist if it is at most
        // one day (86400000 ms) old.
        if (playlistExpandable) {
            AdLoader.refresh();
            status = Audio476717_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    /**
     * -1 until onCreate fills it with NameFormatter's default. The share paths use it to name the
     * source when a track or the player gives nothing to describe.
     */
    int sourceId = -1;

    /**
     * Ringtone request kept while the user passes through the confirmation dialogs, the settings
     * screen or the permission prompt: the SET_* type and the track position. -1 in both means
     * nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestCode = -1;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * Created once and reused, so successive messages replace the text of the same toast instead
     * of queueing several.
     */
    private Toast toast = null;

    /**
     * Both start at the same fixed value and are replaced by applyToolbarColors, which onCreate
     * calls. The shuffle and repeat indicators use accentColor for an active mode and iconColor
     * for an inactive one.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private int toolbarColor;

    /**
     * Feature switches for the context menu items and the share action. All start on, the share
     * menu one included, and this class never assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase of the elapsed-time label: each tick shows the label when this is true, hides it
     * when false, and then flips it.
     */
    private boolean labelVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * on that thread and can touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Shuffle and repeat modes are kept in this named preference file, while the list scroll
     * position uses the activity's own private preferences.
     */
    private static final String PREFS_KEY = "com.velverix.skibidi.rusian.musica.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each run toggles the elapsed-time label between VISIBLE (0) and INVISIBLE (4). INVISIBLE
     * keeps the label's layout space, so nothing beside it shifts while it blinks.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio476717.this.currentTimeView != null) {
                TextView textView;
                int visibility;
                if (Audio476717.this.labelVisible) {
                    textView = Audio476717.this.currentTimeView;
                    visibility = 0;
                } else {
                    textView = Audio476717.this.currentTimeView;
                    visibility = 4;
                }
                textView.setVisibility(visibility);
                Audio476717.this.labelVisible = !Audio476717.this.labelVisible;
            }
        }
    });

    private int displayRotation = -1;

    private int autoPlayTrack = -1;

    /**
     * Set when the refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu replays the request, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is created, and also null when the refresh item was removed from the
     * menu.
     */
    private MenuItem refreshItem;

    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * The playlist this screen shows. After onServiceConnected it can be the same object the
     * player holds, so changes to its index or order are then visible to the player as well.
     */
    private Playlist playlist;
    private boolean serviceBound = false;
    /**
     * Stops onStart and playTrack from binding again while a bind is still outstanding; onStop
     * clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Looked up again on each updatePlaybackUi and set to null in onStop; the receivers and
     * progressUpdater test it before use.
     */
    private SeekBar seekBar;

    /**
     * True while the track info dialog is up. Its button and cancel listeners clear it, it is
     * saved across recreation, and onCreate uses it to reload the playlist with a zero maximum
     * age.
     */
    boolean showingTrackInfo;

    /**
     * The view is cached on the first successful lookup; if it is missing, the next call looks it
     * up again and the text is dropped.
     */
    private void setCurrentTime(String text)
    {
        TextView view = currentTimeView;

        if (view == null) {
            view = (TextView)findViewById(R.id.time_current);
            currentTimeView = view;
        }
        if (view != null) {
            view.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        TextView view = totalTimeView;

        if (view == null) {
            view = (TextView)findViewById(R.id.time_total);
            totalTimeView = view;
        }
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * statusText is updated even when no label exists, so later comparisons with the no_track
     * string still see the intended title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        TextView view = trackTitleView;
        if (view == null) {
            view = (TextView)findViewById(R.id.track_title);
            trackTitleView = view;
        }
        if (view != null) {
            view.setText(title);
        }
    }

    /**
     * Stops the blinking and forces the label back to VISIBLE (0), since the blink may have
     * stopped in its hidden phase.
     */
    void hideBlinker()
    {
        if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(0);
        }
    }

    private void startBlinker()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * A color of -1 means none was given, so the toolbar theme's primary text color is used; if
     * that theme attribute is missing, accentColor keeps its old value. iconColor starts as the
     * accent and is replaced by the theme's secondary color derived from it when the toolbar theme
     * exists. Buttons, title and time labels get the accent, and the shuffle and repeat indicators
     * get the icon color.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, themeRes));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }

        iconColor = accentColor;
        // color is reused here to hold the theme resource id, not a color value.
        color = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
        if (color != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, color), accentColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            // SRC_IN paints the icon's pixels with the color while keeping its alpha, so the
            // icon's shape stays and only its color changes.
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
    {
        // -1 in either argument means that color is not available. swatchTitleColor is passed on
        // as it is, so applyToolbarColors can fall back to the theme.
        if (swatchColor != -1) {
            // The control bar takes the swatch as its background so it matches the toolbar.
            toolbarColor = swatchColor;
            LinearLayout mc = (LinearLayout)findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTitleColor);
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        // Must exist before onStart, which registers every receiver on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio476717_activity_title);

        // The controls are inflated from a stub, and a failed inflation hides it. An inflated id
        // of -1 leaves the inflated view with the id from its own layout, which
        // onToolbarSwatchReady then finds under music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Filled only if still empty, as updatePlayPauseButtons fills these fields the same way.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recycler must be present in the layout, as it is used here and by later list updates
        // without a null test.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = NameFormatter.getDefaultNameId(this);
        }

        boolean trackInfoPending = false;

        // Restoring after recreation: a restored pending fetch item marks track info as pending,
        // so the playlist reload below asks for a fresh copy instead of accepting a day-old one.
        if (state != null) {
            trackInfoPending = state.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;

            lastBadUrl = state.getString("LastBad7Html");

            pendingItem = state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // The restored title is put on the label at once, before the player reconnects and
            // updatePlaybackUi runs.
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && state == null) {
            // -1 means no track was requested. A given index is played once, by refreshList or
            // onServiceConnected, and not again when the screen is recreated.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the playlist manager is loading, nothing is built here, because its broadcast will
        // deliver the playlist. Otherwise the resources decide: plain ones are built into a
        // playlist on the spot, and expandable ones are loaded from the manager's saved copy.
        if (!Audio476717_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio476717_track_types,
                    R.array.Audio476717_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);

                builder.path = "Audio476717/playlist_907237_702461_476717";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio476717_track_files,
                        R.array.Audio476717_track_titles,
                        R.array.Audio476717_track_descriptions,
                        R.array.Audio476717_track_types);

                // Shuffle and repeat come from the saved preferences so a rebuilt playlist keeps
                // the user's modes.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                // refreshList must run after playlist is set, since it creates the adapter from
                // it.
                refreshList();
            } else {
                // The refresh item is kept in the menu only for expandable playlists.
                needRefreshAction = true;
                // Reload at once while track info is being restored, otherwise accept a day-old playlist
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
        } else {
            // Only a fresh start recomputes these, because after recreation the restored values
            // stand.
            if (state == null) {
                needRefreshAction =
                playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio476717_track_types,
                        R.array.Audio476717_track_files);
            }
            // An expansion still running shows the refresh progress; showRefreshAction defers it
            // until the menu exists.
            if (Audio476717_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // 3 is the platform's music stream, so the hardware volume keys change playback volume
        // while this screen is in front.
        this.setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display dp = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (dp != null) {
            displayRotation = dp.getRotation();
        }

        // -1 makes applyToolbarColors take colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    final boolean isCachedFileOnDisk(String path)
    {
        // False without a bound cache service or with a null or empty path. Otherwise the path
        // itself is checked on disk.
        return audioCacheService != null && path != null
                && path.length() > 0 &&
                (new File(path)).exists();
    }

    /**
     * Cancels a reconciliation still running before starting another, so an older run's result is
     * dropped by the isCancelled check in onPostExecute. It is called on cache bind and for each
     * cache broadcast.
     */
    void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();
        cacheTask.audio = this;
        cacheTask.execute();
        // The list is redrawn at once as well as when the task finishes, so rows reflect the
        // records as they are now.
        if (recycler.getAdapter() != null) {
            recycler.getAdapter().notifyDataSetChanged();
        }
    }

    private boolean isUrlNew(String url)
    {
        // A null URL is never new, and one equal to lastBadUrl counts as already tried, so its
        // metadata is not fetched again.
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Milliseconds in, display text out. updatePlaybackUi and progressUpdater use the literal
     * "0:00" when the position is unknown (-1).
     */
    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

    // Build-time switches; most callers ignore the result.
    static boolean shouldRefreshOnPlay()
    {
        return true;
    }

    static boolean isProgressLoggingEnabled()
    {
        return false;
    }

    static boolean shouldShowNowPlayingText()
    {
        return true;
    }

    static boolean isCacheStatusEnabled()
    {
        return false;
    }

    /**
     * From API 23 onward, writing system settings needs an explicit user grant. On older versions
     * true is returned, and the ringtone flow goes straight to the storage permission.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing telephony service counts as able. Only a device that reports no phone radio is
     * refused, and only for the ringtone type.
     */
    private boolean canSetRingtone()
    {
        TelephonyManager tm = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request and then asks for confirmation. The positive choice opens the system
     * settings screen, and the request continues in onActivityResult with code 50.
     */
    private void requestWriteSettings(int type, int position)
    {
        pendingRequestType = type;
        pendingRequestCode = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(
                                DialogInterface dialog, int which)
                                        {
                                            switch (which) {
                                                // The positive button opens the write-settings
                                                // screen for this package with request code 50.
                                                case DialogInterface.BUTTON_POSITIVE:
                                                {
                                                    Intent intent =
                                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                                    // The package URI opens the settings page for this
                                                    // app rather than the general list.
                                                    intent.setData(Uri.parse(
                                                        "package:com.velverix.skibidi.rusian.musica"));
                                                    startActivityForResult(intent, 50);
                                                    return;
                                                }
                                                // This and any other button, as well as
                                                // cancelling, drop the pending request.
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                {
                                                    pendingRequestType = -1;
                                                    pendingRequestCode = -1;
                                                    return;
                                                }
                                            }
                                            pendingRequestType = -1;
                                            pendingRequestCode = -1;
                                        }
                        },
                new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                            }
                        });
    }

    /**
     * With storage permission held, the ringtone, notification or alarm sound is set at once and
     * the pending request cleared. Otherwise the type and position stay stored, and the permission
     * is requested with the SET_* type as request code, after an explanation dialog when the
     * platform says one should be shown; onRequestPermissionsResult then finishes the job.
     */
    private void requestStoragePermission(final int type, final int position)
    {
        pendingRequestType = type;
        pendingRequestCode = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") ==
                    PackageManager.PERMISSION_GRANTED) {
            // A type other than the three SET_* values sets nothing, and the pending request is
            // still cleared.
            switch (type) {
                case SET_RINGTONE:
                {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION:
                {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM:
                {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                    )) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(
                                DialogInterface dialog, int which)
                                        {
                                            switch (which) {
                                                // Any other button, or cancelling, drops the
                                                // pending request.
                                                case DialogInterface.BUTTON_POSITIVE:
                                                {
                                                    // pendingRequestType is used as the request code, so
                                                    // onRequestPermissionsResult can tell the three
                                                    // kinds apart; the position stays in
                                                    // pendingRequestCode.
                                                    ActivityCompat.requestPermissions(
                                                            Audio476717.this,
                                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                            pendingRequestType);
                                                    return;
                                                }
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                {
                                                    pendingRequestType = -1;
                                                    pendingRequestCode = -1;
                                                    return;
                                                }
                                            }
                                            pendingRequestType = -1;
                                            pendingRequestCode = -1;
                                        }
                        },
                new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields. Artist, album, year, stream status and
     * description each show a heading, a divider and a text only when the value is non-empty, and
     * all three become GONE otherwise, so no blank rows remain. A missing title shows
     * track_has_no_title.
     */
    void refreshTrackInfo() {
        // trackInfoView exists only after onCreateDialog has built the TRACK_INFO dialog.
        if (trackInfoView == null) {
            return;
        }
        TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (view != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                view.setText(trackInfoTitle);
            } else {
                view.setText(getString(R.string.track_has_no_title));
            }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        view = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setText(trackInfoArtist);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        view = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setText(trackInfoAlbum);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        view = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setText(trackInfoYear);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setText(trackInfoShoutcast);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        view = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setText(trackInfoDescription);
                view.setVisibility(View.VISIBLE);
                // The saved offset is applied in a posted runnable because the scroll range is
                // known only after layout; scrolling at once could be cut short while the content
                // still has no height.
                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    scroll.post(new Runnable() {
                        @Override
                        public final void run() {
                            scroll.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the fetch references at once and posts the UI work to the main thread, where the
     * progress dialog is discarded, the fields are filled, the scroll is reset for the new item
     * and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog so the next showDialog for it
                    // creates a fresh one.
                    Audio476717.this.removeDialog(TRACK_INFO_PROGRESS);
                    applyTrackMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    isUrlNew(item.uri);
                }
            });
        }
    }

    /**
     * With real stream metadata, the title becomes the item title, two line separators and the
     * current song when one is reported, and the status lists online state, current and unique
     * listeners, peak, maximum and bitrate, one per line. With null, or the object
     * StreamMetadata.empty() returns, only the item title is used and the status is empty. Artist,
     * album and year are always cleared, and the description comes from the item.
     */
    private void applyTrackMetadata(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        String androidNewline;

        if (metadata != null && metadata != StreamMetadata.empty()) {
            // The platform line separator is used, so breaks in the dialog text follow the
            // system's convention.
            androidNewline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + androidNewline + androidNewline + metadata.getSongTitle()
                    : item.title;
            // online is treated as a flag: any non-zero value picks the online string, and 0 picks
            // offline.
            shoutcast = new StringBuilder()
                .append(getString(metadata.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(androidNewline)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                .append(androidNewline)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners)))
                .append(androidNewline)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners)))
                .append(androidNewline)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate)))
                .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds share text for a track: the title, then album, artist and year in parentheses in that
     * order, skipping empty ones and separating the rest with commas, then the URI if the item
     * reports a public one. Example: title "Song", artist "Band", year "1999" and no album give
     * "Song (Band, 1999)". A track without a title is described by its URI alone, public or not.
     */
    private String describeItem(AudioItem item) {
        String describe = "";

        if (item != null) {
            String name = item.title;

            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasAlbum || hasArtist || hasYear) {
                    String s = name + " (";

                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }

                    // The closing parenthesis is added only where an opening one was, since both
                    // sit inside this block.
                    name = s + ")";
                }

                if (item.hasPublicUri()) {
                    // name is non-empty here, so a single space always separates it from the URI.
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                describe = name;
            }
            else {
                // An item with neither title nor URI leaves describe empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    describe = item.uri;
                }
            }
        }

        // Wrapped in the listening_to string. With neither title nor URI it stays empty, so the
        // caller uses its generic text.
        return describe.length() == 0 ? describe : getString(R.string.listening_to, describe);
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAgeMillis is passed on
     * unchanged; onCreate gives 0 while track info is being restored and one day otherwise. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.action.LOAD", null, this, Audio476717_PlaylistManager.class);

        intent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME", "Audio476717_playlist.json");
        intent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the player without losing its place. If the
     * player holds another object than this screen's playlist, that object must match the new one
     * or nothing changes. The current index then carries over when it still points at the playing
     * track; otherwise the playing track is searched in the new playlist, first as an item and
     * then by URI.
     */
    private void applyPlaylistChange(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.validate();

                if (!oldPlaylist.isIdenticalTo((Object) this.playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int playIndex = oldPlaylist.getCurrentIndex();
                    AudioItem currentTrack;

                    // Example: the old playlist says index 3 but the player is on another item.
                    // That item is searched in the new list, and if it is found at 5, 5 becomes
                    // current; if it is not found, -1 fails isValidIndex and nothing is set.
                    if (playIndex == -1 || !AudioItem.areSameTrack(oldPlaylist.get(playIndex), audioService.getCurrentItem())) {
                        currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            playIndex = newPlaylist.indexOf(currentTrack);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }

                // The new playlist takes the player's state, so saveListPosition, which writes
                // playlist.playerState, stores what the player is really doing.
                newPlaylist.playerState = audioService.getState();
            }

            // The new playlist is set even when the player held none, and the start position is
            // reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that position is
     * valid and has an item, that the item is not live and, for the ringtone type, that the device
     * has a phone radio. Each failure shows a long toast naming the reason; otherwise
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        AudioItem item;
        Intent intent;

        // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning external storage is present
        // with read and write access.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.get(position);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velverix.skibidi.rusian.musica.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velverix.skibidi.rusian.musica.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velverix.skibidi.rusian.musica.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; the parameter is reused to hold the string
     * resource id. Any other type throws, so callers must pass only the three types.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(type);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.velverix.skibidi.rusian.musica.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velverix.skibidi.rusian.musica.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(listener)
                .b(listener)
                .a(cancelListener)
                .b().show();
    }

    /**
     * Makes position current in the local playlist, hands the whole playlist to the player and
     * starts the player on that index. Nothing is sent when the adapter has no item at position or
     * no player is bound; the local index is still moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velverix.skibidi.rusian.musica.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached label makes updatePlaybackUi treat the title as unset and fill
            // it with the player's now-playing text for the new track.
            trackTitleView = null;

            // When the player is not yet bound, the same play intent is used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause while the player is playing this screen's
     * playlist, play otherwise, including while it plays another playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        ImageButton btn;
        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        btn = playButton;
        if (btn != null) {
            if (isCurrentPlaylist) {
                btn.setVisibility(View.GONE);
            } else {
                btn.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        btn = pauseButton;
        if (btn != null) {
            if (isCurrentPlaylist) {
                btn.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Rebuilds the seek bar, times and title from the player. When the player holds this playlist
     * and has a track, the bar's range is the duration and progress and labels follow the
     * position, and a one-second update loop is scheduled while playing. Otherwise every control
     * returns to its idle look with the no_track title.
     */
    private void updatePlaybackUi() {
        boolean playerHoldsPlaylist;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            String text;
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                playerHoldsPlaylist = false;
            } else {
                playerHoldsPlaylist = true;
            }
            if (playerHoldsPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The player's text replaces the title only when no label is cached, nothing
                    // was shown, or the idle text is showing, so an error message set earlier is
                    // not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    position = audioService.getDuration();
                    if (position == -1) {
                        text = "0:00";
                    } else {
                        text = TimeFormatter.format(position);
                    }
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        // Each call posts an updater; progressUpdater reposts itself only while
                        // the player is playing, so the loop ends after a pause or stop.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only when the player is on this playlist; the
                // time label follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio476717.this.audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                Audio476717.this.audioService.seekTo(progress);
                            }
                            Audio476717.this.setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideBlinker();
                // The list is redrawn so rows drawn with the previous playback state are
                // refreshed.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs on the main thread once a second while playing: it copies the player position to the
     * bar and label, showing 0:00 when the position is -1, and reposts itself only if still
     * playing. With seekBar null, as after onStop, it does not repost and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio476717.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isProgressLoggingEnabled();
            }
        }
    };

    /**
     * Request types for ringtone work; they are also used as permission request codes.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    /**
     * Dialog ids for showDialog. They share numbers with the SET_* values, but dialog ids and
     * permission codes are matched in separate places.
     */
    static final int TRACK_INFO = 2;
    static final int TRACK_INFO_PROGRESS = 3;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO) {
            // The info dialog is refilled on each show, so a dialog restored after recreation
            // shows the restored fields.
            if (showingTrackInfo && trackInfoView != null) {
                refreshTrackInfo();
            }
        } else if (id == TRACK_INFO_PROGRESS) {
            // Showing the progress dialog is what starts the fetch, so every show starts a new
            // one. Live streams are queried unless their URL equals lastBadUrl. Assets are read
            // through a file descriptor, and anything else is fetched remotely.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isUrlNew(item.uri)) {
                        this.pendingItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new Audio476717TrackListener(this, item));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                Audio476717TrackInfoCallback listener = new Audio476717TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetFileTask assetFileTask = new AssetFileTask(listener);
                    metadataTask = assetFileTask;
                    try {
                        String assetFile = item.uri;
                        String audioFolder = playlist.folder;
                        // A track in a folder is opened as folder/file inside the assets, and a
                        // null or empty folder means the asset root. Example: folder "music" and
                        // uri "a.mp3" open "music/a.mp3".
                        String path = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + assetFile : assetFile;
                        // openFd throws IOException for a missing or compressed asset; the catch
                        // then clears the fetch and posts a reset to the main thread.
                        assetFileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio476717ResetRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteFileTask remoteFileTask = new RemoteFileTask(listener);
                metadataTask = remoteFileTask;
                remoteFileTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, a toast runnable is posted instead of starting a fetch.
            if (handler != null) {
                handler.post(new Audio476717ToastRunnable(this));
            }
        }
    }

    /**
     * Dialogs are created once per id and reused until removeDialog. The info dialog's view is
     * kept in trackInfoView for refreshTrackInfo and onSaveInstanceState, and both of its
     * listeners clear showingTrackInfo. The progress dialog is indeterminate, and cancelling it
     * cancels the fetch and removes the dialog, so the next show starts over.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO: {
                View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                trackInfoView = view;
                dialog = new android.support.v7.app.c.a(this).a().a(view)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface,
                                                      int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialogInterface) {
                                Audio476717.this.showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            }
            case TRACK_INFO_PROGRESS: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = dlg;
                break;
            }
        }

        // Ids other than the two above go to the base class.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    /**
     * Applies the player's broadcasts to the controls, but only while the player holds a playlist
     * matching this screen's; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                String state;
                if ("com.velverix.skibidi.rusian.musica.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.STATE");
                    intent.getIntExtra("com.velverix.skibidi.rusian.musica.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or names no PlaybackState.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Playing: full refresh of bar and times, the pause button shown and the
                        // label steady.
                        case Playing:
                            shouldRefreshOnPlay();
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            hideBlinker();
                            break;
                        // Stopped: the progress is cleared and the title blanked, unless it
                        // already shows the idle text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            hideBlinker();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Paused: the play button returns and the elapsed-time label starts
                        // blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinker();
                            break;
                        // Preparing: the incoming track's text is shown and the position resets to
                        // 0:00 before the duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            hideBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // Any state change redraws the list, so rows showing playback state follow the
                    // player.
                    RecyclerView.Adapter trackList = recycler.getAdapter();
                    if (trackList != null) {
                        trackList.notifyDataSetChanged();
                    }
                } else if ("com.velverix.skibidi.rusian.musica.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.velverix.skibidi.rusian.musica.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        isProgressLoggingEnabled();
                    }
                } else if ("com.velverix.skibidi.rusian.musica.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    shouldShowNowPlayingText();
                    String text = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.NOW_PLAYING_TEXT");

                    // An empty text shows the idle title. A non-empty text arriving while the
                    // player is stopped blanks the title instead, unless the idle text or nothing
                    // is being shown.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if (!"com.velverix.skibidi.rusian.musica.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.velverix.skibidi.rusian.musica.broadcast.ERROR".equals(action)) {
                        state = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.ERROR_MESSAGE");
                        if (state != null) {
                            setTrackTitle(state);
                        }
                    }
                }
            }
        }
    }

    private View trackInfoView;

    /**
     * Each cache broadcast, whether loaded, downloading, downloaded, deleted or status change,
     * reruns the reconciliation, which cancels any run still in progress.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the field,
     * takes the saved modes, is synced with the player and redrawn, and a loaded one is saved
     * again. A failed load starts an expansion, and an expansion error only hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            boolean pushToPlayer;

            pushToPlayer = true;
            action = intent.getAction();
            if ("com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // pushToPlayer stays true only when the player is bound and either has no playlist or
                // holds this same one. Only then is the new playlist pushed to it again below.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    pushToPlayer = false;
                }
                // Modes are read before the field is replaced, so if no preferences object is
                // available they fall back to the previous playlist's values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist loaded = Audio476717_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    applyPlaylistChange(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (pushToPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldRefreshOnPlay();
                    updatePlaybackUi();
                    isProgressLoggingEnabled();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                    isCacheStatusEnabled();
                }
            } else if ("com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    pushToPlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist expanded = Audio476717_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    applyPlaylistChange(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (pushToPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheStatusEnabled();
                }
                // The refresh progress ends whether or not an expanded playlist came back.
                hideRefreshAction();
            } else if (!"com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // ERROR_SAVING and ERROR_LOADING leave the switch with no further action, and a
                // status name that is not a PlaylistStatus makes valueOf throw.
                String status = intent.getStringExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * gives the existing adapter the new playlist. The list then scrolls to the row saved by
     * saveListPosition, and with a player bound a pending autoplay index or request is carried out
     * once.
     */
    private void refreshList()
    {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476717));
        } else {
            AudioListAdapter audiolistadapter = (AudioListAdapter) recycler.getAdapter();
            if (audiolistadapter != null) {
                audiolistadapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from the activity's own preferences, not the mode preference
        // file.
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist). A stopped player is taken over,
                // and so is one paused on another playlist. A paused track of this playlist is
                // left paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The index is cleared whether or not it played, so a later list refresh cannot
                // take over the player.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Puts a playlist built from the path and saved modes into the manager, then asks the manager
     * to expand it from the four resource arrays and save the result to the playlist file. The
     * refresh progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476717_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.path = "Audio476717/playlist_907237_702461_476717";
        playlistbuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.ownerClassName = getClass().getName();
        // The manager's playlist must be set before the intent is sent, since the expansion works
        // on it.
        Audio476717_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476717_track_files);
        intent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476717_track_titles);
        intent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476717_track_descriptions);
        intent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476717_track_types);
        intent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME", "Audio476717_playlist.json");
        intent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The item id carries the row position and the group id the action, matching
     * onCreateContextMenu: 6 track info, 1 to 3 ringtone, notification and alarm sound, 4 share,
     * and 11 to 19 cache and playback actions. An id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i != -1) {
            int group = item.getGroupId();
            if (group != 6) {
                Intent share = null;
                boolean changed = false;
                outer:
                switch (group) {
                    case 1:
                        // Ringtone types first need write-settings access and then storage
                        // permission; each path ends in setRingtone with the row position.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(SET_RINGTONE, i);
                                return true;
                            }
                            requestWriteSettings(SET_RINGTONE, i);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(SET_NOTIFICATION, i);
                                return true;
                            }
                            requestWriteSettings(SET_NOTIFICATION, i);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(SET_ALARM, i);
                                return true;
                            }
                            requestWriteSettings(SET_ALARM, i);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            // When a track gives no text, the share line names the source instead.
                            if (playlist != null) {
                                AudioItem track = playlist.get(i);
                                if (track != null) {
                                    String describe = describeItem(track);
                                    if (describe.length() == 0) {
                                        describe = getString(R.string.listening_to, NameFormatter.format(this, sourceId));
                                    }
                                    share = new Intent("android.intent.action.SEND");
                                    share.setType("text/plain");
                                    share.putExtra("android.intent.extra.TEXT", describe);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (share != null) {
                                startActivity(share);
                                return true;
                            }
                        }
                        break;
                    default: {
                        // Groups past 4 are handled here. Most cases leave through break outer,
                        // which skips the analytics calls at its end; 14, 15 and a
                        // download-and-play that was handed off reach them.
                        switch (group) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem track = playlist.get(i);
                                    if (track != null && track.isCacheable() && !track.type.isLive()) {
                                        // Separate fresh request codes keep the two PendingIntents
                                        // distinct, so neither replaces an earlier one created
                                        // with an equal intent.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String trackName = track.title;
                                        // The play intent is made for later use: it names the
                                        // track index, player type, playlist id, playlist manager
                                        // prefix and title, and carries a pending intent that
                                        // loads the playlist file.
                                        Intent play = new Intent("com.velverix.skibidi.rusian.musica.audio.action.PLAY", null, this, AudioService.class);
                                        play.putExtra("com.velverix.skibidi.rusian.musica.extra.TRACK_INDEX", i);
                                        play.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYER_TYPE", 0);

                                        if (currentPlaylist != null) {
                                            play.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        play.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYLIST_MANAGER_PREFIX", Audio476717_PlaylistManager.getActionPrefix());

                                        if (trackName != null && !trackName.isEmpty()) {
                                            play.putExtra("com.velverix.skibidi.rusian.musica.extra.TITLE", trackName);
                                        }

                                        Intent loadPlaylistIntent = Audio476717_PlaylistManager.createLoadIntent(this, "Audio476717_playlist.json");

                                        play.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, play, 0);
                                        if (playIntent != null) {
                                            // With the cache service bound, the download is asked
                                            // for directly; otherwise the service is started with
                                            // the URI, autoplay on and the pending play intent.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(track.uri, false, true, playIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.velverix.skibidi.rusian.musica.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY_INTENT", playIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            case 12:
                                if (playlist != null) {
                                    AudioItem track = playlist.get(i);
                                    if (track != null && track.isCacheable() && !track.type.isLive()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.queueDownload(track.uri);
                                            return true;
                                        }
                                        Intent download = new Intent("com.velverix.skibidi.rusian.musica.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI", track.uri);
                                        download.putExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY", false);
                                        startService(download);
                                        return true;
                                    }
                                }
                                break outer;
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem track = playlist.get(i);
                                    if (track != null) {
                                        audioCacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            case 14:
                            case 15:
                                // Both groups start the chosen row from the top through playTrack.
                                playTrack(i);
                                break;
                            case 16:
                                // Pause and stop act only when the row is the player's current
                                // track on this playlist; for any other row nothing is sent.
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                                    audioService.startPosition = 0;
                                    audioService.setResumeOnLoad(false);
                                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pause);
                                    return true;
                                }
                                break outer;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                                    audioService.startPosition = 0;
                                    audioService.setResumeOnLoad(false);
                                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stop);
                                    return true;
                                }
                                break outer;
                            // Rewind: for the playing row the player seeks to 0 and its cached
                            // progress is reset; for other rows only the cached progress goes to
                            // 0, which needs a bound cache service. The list is redrawn when
                            // anything changed.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                                        audioService.startPosition = 0;
                                        audioService.setResumeOnLoad(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(playlist.getCacheKey(i), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getCacheKey(i), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recycler.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            case 19:
                                if (playlist != null) {
                                    AudioItem track = playlist.get(i);
                                    if (track != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteItem(track.uri);
                                            return true;
                                        }
                                        Intent delete = new Intent("com.velverix.skibidi.rusian.musica.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        delete.putExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI", track.uri);
                                        startService(delete);
                                        return true;
                                    }
                                }
                                break outer;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                AudioItem track = playlist.get(i);
                if (track != null) {
                    track.type.isLive();
                    pendingItem = track;
                    showDialog(TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shuffle on tints the icon with accentColor and keeps its drawable; off, and any other mode,
     * restore the shuffle drawable in iconColor.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to both playlists and reshuffles when shuffle is turned on. The player's
     * playlist is shuffled separately only when it is a different object, so a shared playlist is
     * not shuffled twice. The mode is then shown, saved and optionally announced by toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes the value before returning, so the next getShuffleMode reads the
                // new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in iconColor; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, both finally filtered with accentColor through SRC_IN.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is set on the player and on the local playlist separately, since they may be
     * different objects.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getModePreferences() {
        return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    }

    /**
     * The preference is read first and defaults to OFF when unset, so the fallbacks to the
     * playlist and player apply only when no preferences object is returned. A stored name that is
     * not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the preference with SEQUENTIAL as default, and the playlist or
     * player values only when no preferences object is returned.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.PlaybackOrder mode;
        if (preferences != null) {
            mode = Playlist.PlaybackOrder.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            mode = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return mode;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for refreshList to
     * scroll back to, together with the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the player holds a playlist matching this one, whether or not it is actually
     * playing; most control and broadcast handling depends on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Without a menu item yet, the request is stored in progressWhenReady; onCreateOptionsMenu
     * calls this again once the item exists, which then clears the flag.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Also clears a stored request, so a menu created later does not show the refresh progress.
     */
    void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the bar up again if onStop had dropped it; the time label goes to 0:00 even without a
     * bar.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The playlist is handed to the manager through its static slot before the save intent is
     * sent; the intent itself only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.action.SAVE", null,
                this, Audio476717_PlaylistManager.class);
        intent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME",
                "Audio476717_playlist.json");
        Audio476717_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other row is played from the top.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Items are added with the action as group id and the row as item id, which
     * onContextItemSelected decodes. Only a valid position gets items. Ringtone also needs a
     * phone-capable device. Cache and playback items appear only with caching enabled and a known
     * track, download items only for cacheable non-live tracks, and pause and stop only on the
     * current row.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.get(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (track != null && CachePreferences.isCacheEnabled()) {
                if (track.isCacheable() && !track.type.isLive()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                if (playlist.isCurrentIndex(position)) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
        }
    }

    /**
     * Play hands the playlist to the player and starts its current index, or 0 without a playlist.
     * Prev and next go through the player when it is on this playlist, otherwise they only move
     * the local index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velverix.skibidi.rusian.musica.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, so it stays right even when the local and
                // player playlists differ.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The refresh item is kept and remembered only for expandable playlists, and a progress
     * request made before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareMenuEnabled decides whether the share item is kept.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked submenu items follow modes changed by the
     * indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The repeat items need a playlist; without one they count as unhandled and go to the base
     * class. The shuffle items also report unhandled after applying the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // The scroll position is saved first, since the expanded playlist rebuilds the list
            // and refreshList scrolls back to the saved row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the player's now-playing text plus a public URI, then a
                // description of the local current track, and finally a generic line naming the
                // source.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasPublicUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, NameFormatter.format(this, sourceId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a metadata fetch still running and drops the item and player references before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The list position is saved on every pause, so refreshList can restore it even if the
     * activity is destroyed afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // requestCode is the SET_* type passed in requestStoragePermission, and pendingRequestCode
        // holds the track position.
        switch (requestCode) {
            case SET_RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set here when the activity is kept across a configuration change, and cleared again in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, the bad URL, track info texts and
     * scroll offset, dialog and refresh flags and the title text. The scroll offset is taken from
     * the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player once per start cycle, guarded by both flags, and the cache service on each
     * start; receivers are created and registered only when absent. updatePlaybackUi then redraws
     * the controls from whatever player reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action only describes the service to bind; bindService does not deliver it
            // as a start command.
            Intent intent = new Intent("com.velverix.skibidi.rusian.musica.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding completes in cacheConnection, which loads the records and starts a
        // reconciliation.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velverix.skibidi.rusian.musica.broadcast.STATE_CHANGED");
            filter.addAction("com.velverix.skibidi.rusian.musica.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velverix.skibidi.rusian.musica.broadcast.POSITION_CHANGED");
            filter.addAction("com.velverix.skibidi.rusian.musica.broadcast.TRACK_CHANGED");
            filter.addAction("com.velverix.skibidi.rusian.musica.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velverix.skibidi.rusian.musica.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velverix.skibidi.rusian.musica.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.LOADED");
            filter.addAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.DELETED");
            filter.addAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services and unregisters every receiver, so no callback reaches a stopped
     * screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio476717_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still pending is unbound too. Unbinding resets both flags so the next onStart binds
        // again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // audioCacheService is cleared here because onServiceDisconnected is not called for a
        // normal unbind.
        unbindService(cacheConnection);
        audioCacheService = null;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Setting seekBar to null also ends a running progressUpdater loop at its next tick, and
        // the views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // Hiding also clears progressWhenReady, so a stopped screen does not replay the refresh
        // progress.
        hideRefreshAction();
    }
}
