/*
 * Runs the audio player screen: a RecyclerView of playlist tracks with play, pause, stop,
 * previous, next, shuffle and repeat controls. Playback goes to a bound AudioService and download
 * state to a bound AudioCacheService. Both are bound in onStart and unbound in onStop, together
 * with four local broadcast receivers for service, playlist-manager, cache and ringtone
 * broadcasts. The playlist is either built from resource arrays or loaded, expanded and saved by
 * Audio476724_PlaylistManager, whose results arrive as broadcasts. Shuffle and repeat are kept in
 * shared preferences, and context-menu actions cover track info, sharing, caching and setting
 * ringtones after permission checks.
 */
package com.velverix.skibidi.rusian.musica;

import android.Manifest;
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
import android.media.AudioManager;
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
 * Acts as the click listener for each player button found in the layout and, through refreshList,
 * as the row-click and context-menu listener of the AudioListAdapter, so list taps, long-press
 * menus and buttons all land in this class.
 */
public class Audio476724 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuCreateListener
{
	/**
	 * Name resource id used in share text when no track can be described; -1 until onCreate fills
	 * it from NameFormatter.getDefaultNameId.
	 */
	int sourceId = -1;
	private static boolean enabled = true;
	/**
	 * Static, so one reachability checker serves every instance; isParentReachable asks it with
	 * the string "material".
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	/**
	 * The list shown on screen. It can be swapped for the service's own instance in
	 * onServiceConnected when the two match, or for the manager's loaded or expanded playlist, so
	 * code must not keep an old reference across those events.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder on connection and cleared in onDestroy; it is null before the first
	 * connection, so callers check it directly or through isPlayingCurrent.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects and nulled in onStop; while it is null the context-menu
	 * cache actions start the service with an intent instead.
	 */
	private AudioCacheService audioCacheService;
	private CacheObserver cacheLoader;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * At most one sync task is kept: startCacheSync cancels the previous one before starting
	 * another, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether a stopped player
	 * blanks the title.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * Both are -1 when no request waits for a permission.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist row the pending ringtone action targets; set together with pendingRequestCode (1
	 * ringtone, 2 notification, 3 alarm) and cleared together with it.
	 */
	private int pendingPosition = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra; onServiceConnected or refreshList,
	 * whichever runs with both playlist and service available, acts on it and then resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	private Toast toast = null;
	/**
	 * applyColorTheme replaces this whenever it gets a swatch color or the toolbar theme attribute
	 * resolves; otherwise the initial value stays in use.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their off state, derived from accentColor in
	 * applyColorTheme.
	 */
	private int iconColor = -536870913;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind a second time; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindRequested = false;
	private boolean cacheBound;
	/**
	 * These flags gate both the context-menu entries and their handlers in onContextItemSelected;
	 * no code in this class changes them from true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Chooses between showing share as an always-visible action and removing it from the options
	 * menu.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * True when Playlist.needsExpansion reports that the resource track list must be expanded;
	 * such playlists go through the manager service (load, expand, save on stop, reload on
	 * restart) instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private StreamType playerMode = StreamType.STREAM;

	// Track Info dialog state
	View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied by
	 * refreshTrackInfo; showTrackInfo resets it to 0 for new info.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True while the track info dialog is meant to be open. Its button and cancel listener both
	 * clear it, and onCreate reads the saved value when choosing the playlist load age.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info the progress dialog (id 3) is fetching; saved as a parcelable so a
	 * recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch for pendingItem; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo.
	 */
	MetadataTask pendingTask;
	/**
	 * Live source that isUrlNew refuses to fetch again; saved and restored with the instance
	 * state. Being volatile, a write on one thread is visible to reads on another.
	 */
	volatile String lastBadUrl;

	// keys for saving instance state
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_URL = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	// Layout managers and views
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * When set, the first track is started once playlist and service are both available;
	 * onServiceConnected and refreshList clear it after that attempt.
	 */
	private boolean restorePending;
	private boolean retainingInstance;
	/**
	 * Options-menu refresh item, null while the menu lacks one; the refresh animation can only run
	 * once it exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
	 * it then, and it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Phase flag flipped on every blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Handler() ties itself to the looper of the constructing thread, which for an activity is the
	 * main thread, so runnables posted here from task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Receiver to update player controls from AudioService broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts from a service playing some other playlist are ignored, so only playback
			// of this screen's list moves these controls.
			if (!isPlayingCurrent()) return;

			if ("com.velverix.skibidi.rusian.musica.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.STATE");
				intent.getIntExtra("com.velverix.skibidi.rusian.musica.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws for any other or missing value.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
					{
						// Preparing fetches the title early, shows the pause button and zeroes the
						// elapsed time before any position broadcast arrives.
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player blanks the title unless it already shows the no_track
						// placeholder, which is kept as is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					case Playing:
					{
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						// Paused shows play again and blinks the elapsed time until the Preparing,
						// Stopped or Playing case calls stopBlinking.
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				// Every state change rebinds all rows so what the adapter shows per row follows
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.velverix.skibidi.rusian.musica.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The same value drives the bar and, formatted by TimeFormatter, the elapsed
					// label; a missing extra reads as 0.
					int position = intent.getIntExtra("com.velverix.skibidi.rusian.musica.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.velverix.skibidi.rusian.musica.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no_track string. A non-empty text is blanked
				// when the service is already stopped and the title shows something other than
				// no_track, matching the Stopped case above.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if (!"com.velverix.skibidi.rusian.musica.broadcast.TRACK_CHANGED".equals(action)
					&& "com.velverix.skibidi.rusian.musica.broadcast.ERROR".equals(action))
			{
				// TRACK_CHANGED is registered but takes no action; only ERROR reaches this branch,
				// and its message replaces the title when present.
				String reason = intent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.ERROR_MESSAGE");
				if (reason != null) setTrackTitle(reason);
			}
		}
	}

	// The ServiceConnection
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; the later null checks cover a
			// reference that yields null.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlayerControls();
			// Restores the paused-state blinking that a Paused broadcast would otherwise have set.
			if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service has a non-empty matching playlist, so this screen
				// adopts that instance and both share one current index; it has a non-empty other
				// playlist, so nothing is handed over and isPlayingCurrent stays false; it has
				// none or an empty one, so it receives this playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumeOnLoad(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeOnLoad(false);
				}
				// A requested start track wins over restorePending; both are consumed here so
				// refreshList does not start a track again.
				if (autoPlayTrack >= 0)
				{
					playIndex(autoPlayTrack);
					autoPlayTrack = -1;
					restorePending = false;
				}
				else if (restorePending)
				{
					playIndex(0);
					restorePending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	// ServiceConnection for the cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// The cache file is set and the saved cache loaded before a sync starts, so rows
			// reflect stored download states.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.loadCache("Audio476724_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheLoader = null;
		}
	};

	// Toggles the elapsed time label while playback is paused
	private BlinkController blinkTask = new BlinkController(
		new Runnable()
		{
			@Override
			public void run()
			{
				// Without the label there is nothing to blink. Each tick shows or hides it and
				// flips the phase, so the label alternates; stopBlinking forces it visible again.
				if (timeCurrentView == null) return;
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		});

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Self-rescheduling tick: it reposts itself after 1000 ms only while the service
			// reports playing, so the loop ends on its own after pause or stop. A position of -1
			// shows 0:00.
			if (audioService == null) return;
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	// Receiver to interpret AudioCacheService broadcast messages
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every cache broadcast (loaded, downloading, downloaded, deleted, status change)
			// restarts a full sync rather than patching one item.
			startCacheSync();
		}
	}

	// Receiver for playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service has no playlist or
				// plays one matching the outgoing list, in which case the service is switched to
				// the new one below.
				boolean servicePlaylistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Modes come from preferences and override whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				// The manager hands results over through a static holder instead of the intent; a
				// null there leaves the current playlist in place.
				Playlist loadedPlaylist = Audio476724_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					// syncServicePlaylist keeps the service's current track selected in the new
					// list before the rows and icons are refreshed.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// A loaded playlist is saved back at once; the expanded case below skips this
					// because the expand request asks the manager to save after expanding.
					savePlaylist();
					if (servicePlaylistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerControls();
					// Blinking is restored if the service sits paused on this list.
					if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, the playlist is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean servicePlaylistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio476724_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (servicePlaylistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh animation stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if (!"com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// ERROR carries a PlaylistStatus name; only ERROR_EXPANDING has an effect, ending
				// the refresh animation. PLAYLIST_SAVED takes no action.
				String status = intent.getStringExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_LOADING: break;
						case ERROR_EXPANDING: { stopRefreshAnimation(); break; }
						case ERROR_SAVING: break;
						default: break;
					}
				}
			}
		}
	}

	// Receiver for set ringtone completion
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.velverix.skibidi.rusian.musica.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.velverix.skibidi.rusian.musica.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Task to sync cache status
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute; doInBackground reads this activity's playlist and
		 * services from the worker thread.
		 */
		Audio476724 activity;

		/**
		 * Returns whether any cache entry was changed; each loop checks isCancelled, so a replaced
		 * or stopped task ends early.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// With caching disabled autoSave is false, so each cached entry met below is
				// marked unsaved or reset to NONE.
				boolean autoSave = CachePreferences.isCacheEnabled();
				boolean autoQueue = CachePreferences.isAutoResumeEnabled();
				if (activity.audioService != null)
				{
					// Sync item status with playing
					boolean isPlayingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist a placeholder item stands in for the
					// current track, so isSameTrack gets an object rather than null.
					AudioItem playingItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.get(i);
						if (item == null) continue;
						String path = item.uri;
						boolean isPlayingItem = item.isSameTrack(playingItem);
						// Example for a cached entry: isCached true but the file gone gives
						// setItemSaved(false); state DOWNLOADED with the file present and caching
						// on gives setItemSaved(true), and otherwise state NONE. Each change sets
						// updated so onPostExecute rebinds the rows.
						if (activity.audioCacheService.isItemCached(path))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(path);
							if (cacheItem.isCached)
							{
								if (!(autoSave && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.audioCacheService.setItemSaved(path, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (autoSave && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.audioCacheService.setItemSaved(path, true);
								else
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								updated = true;
							}
							CacheItem.CacheState itemState = cacheItem.state;
							// With auto-resume on, an entry left QUEUED is queued again when the
							// item is cacheable and not live.
							if (autoQueue && itemState == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLive())
									activity.audioCacheService.queueDownload(item.uri);
							}
							else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingCurrent || !isPlayingItem))
							{
								// it was considered to be playing but is no more
								activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						// The current item gets STREAMING or PLAYING while the service plays,
						// PAUSED while paused, and nothing otherwise; each such write sets
						// updated, so a sync during playback always triggers a rebind.
						if (isPlayingCurrent && isPlayingItem)
						{
							if (activity.audioService.isPlaying())
							{
								CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								activity.audioCacheService.setItemStatus(path, state);
								updated = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
				else
				{
					// Just sync cache status
					int count = activity.playlist.size();
					// Without the service only saved-file state is reconciled; playing, paused and
					// queued states are left as they are.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.get(i);
						if (item == null) continue;
						String path = item.uri;
						if (activity.audioCacheService.isItemCached(path))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(path);
							if (cacheItem.isCached)
							{
								// A saved entry whose file is still there with caching on needs no
								// change.
								if (autoSave && activity.isCachedFileAvailable(cacheItem.fileName)) continue;
								activity.audioCacheService.setItemSaved(path, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								if (autoSave && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.audioCacheService.setItemSaved(path, true);
								else
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
							}
							updated = true;
						}
					}
				}
			}
			// The flag is returned boxed because the raw AsyncTask passes results as Object.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;
			// Rows are rebound only when this sync changed something and was not cancelled.
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Static: writes the dialog fields on the given activity. Artist, album and year are always
	 * cleared, so refreshTrackInfo hides those sections.
	 */
	private static void fillTrackInfo(Audio476724 activity, AudioItem item, StreamMetadata metadata)
	{
		String shoutcast;
		// Null or the shared empty instance, compared by identity, gives the plain item title and
		// no stream status.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			// put the metadata and description on separate lines
			String nl = System.getProperty("line.separator");
			// Example: item title "Radio One" and song "Tune" give "Radio One", a blank line, then
			// "Tune"; an empty song title keeps just "Radio One".
			activity.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + nl + nl + metadata.getSongTitle() : item.title;
			// Stream status is five lines: online or offline from metadata.online being non-zero,
			// current and unique listeners, peak, maximum, and bitrate.
			shoutcast = activity.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
					activity.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + nl +
					activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + nl +
					activity.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + nl +
					activity.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else
		{
			activity.trackInfoTitle = item.title;
			shoutcast = "";
		}
		activity.trackInfoShoutcast = shoutcast;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread closes the progress dialog,
	 * fills the fields, starts the view at the top and opens the info dialog (id 2), whose
	 * onPrepareDialog copies the fields into the view.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(
				new Runnable() {
					@Override
					public void run()
					{
						// close the dialog (if it's open)
						removeDialog(3);
						fillTrackInfo(Audio476724.this, item, metadata);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isUrlNew(item.uri);
					}
				}
			);
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Does nothing without a bound service or a loaded list.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				// When the service holds another instance that matches the loaded list, the loaded
				// list's current index is moved to the service's current track. Example: the
				// service's index 3 no longer holds its current item, so that item is searched in
				// the loaded list, first as an item and then by uri; found at 5, index 5 is
				// selected. Only a valid index is applied.
				if (!servicePlaylist.isIdenticalTo((Object)playlist))
				{
					// A service playlist that is neither the loaded instance nor a match for it
					// stays with the service: the method returns before setPlaylist.
					if (!servicePlaylist.matches(loadedPlaylist)) return;
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.get(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							serviceIndex = loadedPlaylist.indexOf(currentTrack);
							if (serviceIndex == -1) serviceIndex = loadedPlaylist.indexOf(currentTrack.uri);
						}
						else
							serviceIndex = -1;
					}
					if (loadedPlaylist.isValidIndex(serviceIndex)) loadedPlaylist.setCurrentIndex(serviceIndex);
				}
				// Copies the service's playback state onto the list being handed over.
				loadedPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist or held the same or a matching one; the
			// loaded list becomes the service's playlist.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * False while the cache service is unbound and for a null or empty path; otherwise reports
	 * whether the file exists on disk.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}

	/**
	 * Copies the trackInfo fields into the inflated info view; does nothing until onCreateDialog
	 * has inflated it.
	 */
	void refreshTrackInfo()
	{
		if (trackInfoView == null) return;
		TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
		// An empty or null title falls back to track_has_no_title.
		if (view != null)
			view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		View heading = trackInfoView.findViewById(R.id.artist_heading);
		View line = trackInfoView.findViewById(R.id.artist_line);
		view = (TextView)trackInfoView.findViewById(R.id.artist_text);
		// Each optional section (artist, album, year, stream status, description) hides its
		// heading, divider and text when its field is null or empty and shows all three otherwise;
		// views absent from the layout are skipped.
		if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
		{
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (view != null)
				view.setVisibility(View.GONE);
		}
		else
		{
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (view != null)
			{
				view.setText(trackInfoArtist);
				view.setVisibility(View.VISIBLE);
			}
		}
		heading = trackInfoView.findViewById(R.id.album_heading);
		line = trackInfoView.findViewById(R.id.album_line);
		view = (TextView)trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
		{
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (view != null)
				view.setVisibility(View.GONE);
		}
		else
		{
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (view != null)
			{
				view.setText(trackInfoAlbum);
				view.setVisibility(View.VISIBLE);
			}
		}
		heading = trackInfoView.findViewById(R.id.year_heading);
		line = trackInfoView.findViewById(R.id.year_line);
		view = (TextView)trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear == null || trackInfoYear.length() <= 0)
		{
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (view != null)
				view.setVisibility(View.GONE);
		}
		else
		{
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (view != null)
			{
				view.setText(trackInfoYear);
				view.setVisibility(View.VISIBLE);
			}
		}
		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		line = trackInfoView.findViewById(R.id.shoutcast_line);
		view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
		{
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (view != null)
				view.setVisibility(View.GONE);
		}
		else
		{
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (view != null)
			{
				view.setText(trackInfoShoutcast);
				view.setVisibility(View.VISIBLE);
			}
		}
		heading = trackInfoView.findViewById(R.id.description_heading);
		line = trackInfoView.findViewById(R.id.description_line);
		view = (TextView)trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
		{
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (view != null)
				view.setVisibility(View.GONE);
		}
		else
		{
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (view != null)
			{
				view.setText(trackInfoDescription);
				view.setVisibility(View.VISIBLE);
				// The saved scroll is reapplied only when the description is shown, and is posted
				// so it runs after this method has set the new text.
				final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null)
				{
					scroll.post(new Runnable()
					{
						@Override
						public void run() { scroll.scrollTo(0, trackInfoScrollY); }
					});
				}
			}
		}
	}

	/**
	 * Precondition: recyclerView is set, as onCreate does.
	 */
	void startCacheSync()
	{
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
		// Rows are also rebound immediately, before the background result arrives.
		if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
	}

	private void resetSeekBar()
	{
		// The bar is looked up again because onStop drops the reference.
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void startBlinking()
	{
		if (blinkTask != null) blinkTask.start();
	}

	private void updateModeIcons()
	{
		// Icons follow the preference values, not the playlist's own fields.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The manager must exist before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio476724_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Inflates the player controls into the stub; if nothing is inflated the stub is
			// hidden.
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		// Each control button sends clicks to onClick; buttons missing from the layout are
		// skipped.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1) sourceId = NameFormatter.getDefaultNameId(this);

		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// trackInfoPending also becomes true when a fetch was under way, which changes the age
			// passed to loadPlaylist below.
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString(LAST_BAD_URL);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// A restored title is shown right away, before the service reconnects.
			if (statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
			trackInfoPending = false;

		// Read restore info from intent
		Intent intent = this.getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// -1 means no track was requested. A valid index is played once the service is bound
			// or the list is refreshed, and not again when the screen is recreated.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load playlist
		restorePending = false;
		// If the manager is already loading or expanding, no new request is made; its broadcast
		// delivers the playlist later.
		if (!Audio476724_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.needsExpansion(this, R.array.Audio476724_track_types, R.array.Audio476724_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// a saved playlist may be up to one day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable lists are built right away from the four resource arrays, with
				// the same path, expand mode and owner that expandPlaylist uses plus the stored
				// modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio476724/playlist_907237_702461_476724";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio476724_track_files, R.array.Audio476724_track_titles,
						R.array.Audio476724_track_descriptions, R.array.Audio476724_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is busy a fresh start works out expandability itself, and a
			// recreated screen keeps the restored values. A running expansion restarts the refresh
			// animation.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.needsExpansion(this, R.array.Audio476724_track_types, R.array.Audio476724_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio476724_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// STREAM_MUSIC makes the hardware volume keys adjust media volume on this
		// screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load up ad
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyColorTheme that no swatch color is known yet; onToolbarSwatchReady applies
		// one when it arrives.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Id 2 is the track info dialog and id 3 the fetch progress; other ids go to the base
		// class.
		switch (id)
		{
			case 2: // Track info dialog
			{
				// The view is kept so refreshTrackInfo and onSaveInstanceState can reach its
				// fields and scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Both closing paths clear showingTrackInfo, so a later recreation does
						// not reopen the dialog.
						showingTrackInfo = false;
					}
				}).a(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).b();
			}
			case 3: // Getting track info
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and forgets the item; with no
				// task running the cancel only closes the dialog.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a fetch still running and drops the service reference; unbinding already
		// happened in onStop.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// returning from the write settings screen
		if (requestCode == 50)
		{
			// Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If
			// writing is now allowed and both pending values are set, the flow continues with the
			// storage permission step; otherwise the pending action is dropped.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPosition != -1)
					applyWithStoragePermission(pendingRequestCode, pendingPosition);
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Each pause saves the list scroll position, player state and current track.
		super.onPause();

		// Save playlist state
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed: status EXPANDED starts a fresh expansion, SAVED
		// reloads the file with the one-day age of 86400000 ms, and other statuses change nothing.
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio476724_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// pendingItem is stored only while a fetch runs; onCreate treats its presence as pending
		// track info.
		if (pendingItem != null) savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		savedInstanceState.putString(LAST_BAD_URL, lastBadUrl);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll is read from the live view only while the dialog shows; otherwise the key is
		// absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getStreamType(this);

		// Bind to the service
		if (!serviceBound && !bindRequested)
		{
			// Marked before binding so a repeated onStart does not bind again before the
			// connection arrives.
			bindRequested = true;
			Intent serviceIntent = new Intent("com.velverix.skibidi.rusian.musica.audio.action.START", null,
											  this, AudioService.class);
			serviceIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matched by the unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so one registration exists per started period.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velverix.skibidi.rusian.musica.broadcast.STATE_CHANGED");
			filter.addAction("com.velverix.skibidi.rusian.musica.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velverix.skibidi.rusian.musica.broadcast.POSITION_CHANGED");
			filter.addAction("com.velverix.skibidi.rusian.musica.broadcast.TRACK_CHANGED");
			filter.addAction("com.velverix.skibidi.rusian.musica.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velverix.skibidi.rusian.musica.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velverix.skibidi.rusian.musica.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.LOADED");
			filter.addAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.DELETED");
			filter.addAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// If the service is not bound yet this shows the idle state; onServiceConnected refreshes
		// the controls again.
		updatePlayerControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// save the playlist state
		if (playlistExpandable && !Audio476724_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// The sync task reads the services that are unbound just below, so it is cancelled first.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding only after a bind was requested avoids the IllegalArgumentException
		// unbindService throws for a connection that is not registered.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		audioCacheService = null;
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached view references are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio476724_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/**
	 * OFF shows the plain repeat icon tinted iconColor, ONE_TRACK the repeat-one icon tinted
	 * accentColor, and ALL_TRACKS the plain icon ending with accentColor; other values get the
	 * plain icon in iconColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				}
				case ONE_TRACK:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				}
				case ALL_TRACKS:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				}
				default:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle drawable and tints it iconColor; SHUFFLE keeps the current
	 * drawable and tints it accentColor.
	 */
	private void updateShuffleIcon(Playlist.PlaybackOrder playbackOrder)
	{
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			int color;
			switch (playbackOrder)
			{
				case SEQUENTIAL:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
				}
				case SHUFFLE:
				{
					color = accentColor;
					break;
				}
				default:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// When dialog is shown, set dialog information from current info
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog: id 2 refreshes the view from the fields, id 3 starts the fetch
		// for pendingItem.
		if (id == 2) // Track info dialog
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				refreshTrackInfo();
			}
		}
		else if (id == 3)
		{
			AudioItem item = pendingItem;
			if (item != null)
			{
				// Three fetch routes: live sources read stream metadata, asset items are opened
				// from the app's assets, and everything else goes to RemoteFileTask by uri.
				if (item.type.isLive())
				{
					// A live source equal to lastBadUrl is not fetched again; the dialog opens
					// with empty metadata.
					if (isUrlNew(item.uri))
					{
						pendingItem = item;
						StreamMetadataTask task = new StreamMetadataTask(new Audio476724TrackListener(this, item));
						pendingTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				pendingItem = item;
				Audio476724TrackInfoCallback callback = new Audio476724TrackInfoCallback(this, item);
				if (item.isAsset())
				{
					AssetFileTask task = new AssetFileTask(callback);
					pendingTask = task;
					try
					{
						String source = item.uri;
						String folder = playlist.folder;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// On failure the fetch state is cleared before the error is posted.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;

						// show the error
						if (handler != null)
							handler.post(new Audio476724ResetRunnable(this, item));
						return;
					}
				}
				RemoteFileTask task = new RemoteFileTask(callback);
				pendingTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// say we can't find metadata for this track
			if (handler != null)
				handler.post(new Audio476724ToastRunnable(this));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries matching the stored shuffle and repeat modes each time the
		// menu is shown; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK: { menuId = R.id.repeat_mode_single; break; }
					case ALL_TRACKS: { menuId = R.id.repeat_mode_all; break; }
					default: break;
				}
				MenuItem subItem = subMenu.findItem(menuId);
				if (subItem != null) subItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// if refresh is requested and possible add the refresh item
		if (needRefreshAction)
		{
			// The refresh item is kept for the animation, and an animation requested before the
			// menu existed starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled stays true unless a case clears it; false lets the base class see the item too.
		boolean handled = true;
		Playlist.PlaybackOrder order;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Scrolls to the current track, or tells the user there is none.
				if (playlist != null && playlist.getCurrentIndex() != -1) layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh:
			{
				// Refresh saves the list position first, then rebuilds through expansion.
				savePlaybackState();
				expandPlaylist();
				getEventAction();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all:
			{
				// Repeat choices need a playlist; without one the item passes to the base class.
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
				else handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else handled = false;
				break;
			}
			case R.id.share:
			{
				String trackName = "";
				// Share text example: now playing "Song" with public uri "u" gives the
				// listening_to text for "Song", a space, then "u". Without a service track the
				// current playlist row is described, and if that yields nothing the source name is
				// used.
				if (audioService != null && audioService.hasTrack())
				{
					String fullTitle = audioService.getNowPlayingText();
					if (fullTitle != null && fullTitle.length() > 0 && !fullTitle.equals(getString(R.string.no_track)))
						trackName = getString(R.string.listening_to, fullTitle);
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.hasPublicUri())
					{
						if (trackName.length() > 0) trackName = trackName + " ";
						trackName = trackName + track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					trackName = describeTrack(playlist.getCurrentItem());

				if (trackName.length() == 0)
					trackName = getString(R.string.listening_to, NameFormatter.format(this, sourceId));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(sendIntent);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				order = Playlist.PlaybackOrder.SEQUENTIAL;
				setShuffleMode(order, null);
				// Shuffle choices apply the mode but still report unhandled, so the base class
				// also receives the item.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				order = Playlist.PlaybackOrder.SHUFFLE;
				setShuffleMode(order, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop is sent to the service class as an intent carrying its stop action.
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			default: { handled = false; break; }
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the manager service to read the saved JSON playlist, passing maxAge; the outcome
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		// get the playlist in the background
		Intent loadIntent = new Intent("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.action.LOAD", null, this, Audio476724_PlaylistManager.class);
		loadIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME", "Audio476724_playlist.json");
		loadIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Seeds the manager with a playlist built from path, modes and owner, passes the four resource
	 * array ids and asks it to save after expanding; the result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476724_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio476724/playlist_907237_702461_476724";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio476724_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476724_track_files);
		expandIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476724_track_titles);
		expandIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476724_track_descriptions);
		expandIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476724_track_types);
		expandIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME", "Audio476724_playlist.json");
		expandIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// Started here so the refresh item spins until the expanded broadcast or an expansion
		// error stops it.
		startRefreshAnimation();
	}

	private void refreshList()
	{
		// Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
		// saved under listIndex by savePlaybackState.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476724));
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(firstVisible);
		}
		if (playlist != null && audioService != null)
		{
			// A requested track is started only if the service is preparing, or paused on a
			// different playlist; in every case the request is consumed. Example: a service
			// playing another list gives no start, yet autoPlayTrack still becomes -1.
			if (autoPlayTrack >= 0)
			{
				boolean match = playlist.matches(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !match)) playIndex(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a restore request nothing else is done.
				if (!restorePending) return;
				boolean match = playlist.matches(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !match)) playIndex(0);
			}
			restorePending = false;
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playIndex(position);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	private void playIndex(int position)
	{
		// The index is set even when no service is bound, so the selection survives until playback
		// starts.
		if (playlist != null) playlist.setCurrentIndex(position);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// The track is read from the adapter; without an adapter, a track or a service nothing
		// starts.
		AudioItem track = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (track != null && audioService != null)
		{
			// start the media service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeOnLoad(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Clearing the view reference makes updatePlayerControls rewrite the title from the
			// service even when statusText holds a track name.
			trackTitleView = null;
			// If not yet bound, the play intent itself is used to bind, and onServiceConnected
			// refreshes the controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerControls();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Group ids encode the action and item ids hold the row position, which
		// onContextItemSelected decodes: 6 info, 1 to 3 ringtone, notification and alarm, 4 share,
		// 11 to 13 and 19 download actions, 14 play, 16 and 17 pause and stop, 18 rewind.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.get(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry needs a phone radio.
			if (ringtoneMenuEnabled && isPhoneAvailable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			// Cache and playback entries appear only with caching enabled; download entries also
			// need a cacheable, non-live item, and pause and stop only the current row.
			if (item != null && CachePreferences.isCacheEnabled())
			{
				if (item.isCacheable() && !item.type.isLive())
				{
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				if (playlist.isCurrentIndex(position))
				{
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int which = item.getItemId();
		// An item id of -1 carries no row and goes to the base class.
		if (which == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		AudioItem audioItem;
		// Track info sets pendingItem and opens the progress dialog, whose onPrepareDialog starts
		// the fetch.
		if (groupId == 6) // show track info
		{
			if (playlist != null)
			{
				audioItem = playlist.get(which);
				if (audioItem != null)
				{
					audioItem.type.isLive();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId)
		{
			case 1: // set ringtone
			{
				if (ringtoneMenuEnabled)
				{
					// Ringtone-type actions first need permission to write system settings, then
					// storage permission; both paths end in setRingtone with the stored code and
					// row.
					if (canWriteSettings())
						applyWithStoragePermission(1, which);
					else
						requestWriteSettingsPermission(1, which);
					return true;
				}
				break;
			}
			case 2: // set notification sound
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						applyWithStoragePermission(2, which);
					else
						requestWriteSettingsPermission(2, which);
					return true;
				}
				break;
			}
			case 3: // set alarm sound
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						applyWithStoragePermission(3, which);
					else
						requestWriteSettingsPermission(3, which);
					return true;
				}
				break;
			}
			case 4: // share audio metadata
			{
				if (shareMenuEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						audioItem = playlist.get(which);
						if (audioItem != null)
						{
							// An empty description falls back to the source name.
							String trackPath = describeTrack(audioItem);
							if (trackPath.length() == 0)
								trackPath = getString(R.string.listening_to, NameFormatter.format(this, sourceId));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, trackPath);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (sendIntent != null)
					{
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			}
			case 11: // download now and play when done
			{
				if (playlist == null) break;
				AudioItem callbackItem = playlist.get(which);
				if (callbackItem == null || !callbackItem.isCacheable() || callbackItem.type.isLive())
					break;
				// Each PendingIntent gets its own IdGenerator request code; PendingIntents are
				// matched by request code and intent while ignoring extras, so a fixed code could
				// hand back an earlier one with old extras.
				int requestCode = IdGenerator.next();
				Playlist pendingPlaylist = playlist;
				String itemTitle = callbackItem.title;
				// Builds the play request handed to the download as its autoplay intent: row
				// index, player type, playlist id, manager prefix, title and a PendingIntent that
				// reloads the saved playlist.
				Intent targetIntent = new Intent("com.velverix.skibidi.rusian.musica.audio.action.PLAY", null, this, AudioService.class);
				targetIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.TRACK_INDEX", which);
				targetIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYER_TYPE", 0);
				if (pendingPlaylist != null) targetIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYLIST_ID", pendingPlaylist.id);
				targetIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYLIST_MANAGER_PREFIX", Audio476724_PlaylistManager.getActionPrefix());
				if (itemTitle != null && !itemTitle.isEmpty())
					targetIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.TITLE", itemTitle);
				Intent loadIntent = Audio476724_PlaylistManager.createLoadIntent(this, "Audio476724_playlist.json");
				targetIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				PendingIntent autoPlay = PendingIntent.getService(this, requestCode, targetIntent, 0);
				if (autoPlay != null)
				{
					// Uses the bound cache service when available, otherwise starts it with a
					// DOWNLOAD intent carrying the same autoplay PendingIntent.
					if (audioCacheService != null)
						audioCacheService.download(callbackItem.uri, false, true, autoPlay);
					else
					{
						Intent cacheIntent = new Intent("com.velverix.skibidi.rusian.musica.AudioCache.action.DOWNLOAD", null,
														getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI", callbackItem.uri);
						cacheIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY_INTENT", autoPlay);
						startService(cacheIntent);
					}
					// report the event
					getEventAction();
					getActivityTitleForAnalytics();
					return true;
				}
				// A null PendingIntent is reported as the audio service not starting.
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				return true;
			}
			case 12: // queue download
			{
				if (playlist == null) break;
				AudioItem callbackItem = playlist.get(which);
				if (callbackItem == null || !callbackItem.isCacheable() || callbackItem.type.isLive())
					break;
				// Queues through the bound service, or starts the service with a DOWNLOAD intent
				// that has autoplay off.
				if (audioCacheService != null)
				{
					audioCacheService.queueDownload(callbackItem.uri);
					return true;
				}
				Intent cacheIntent = new Intent("com.velverix.skibidi.rusian.musica.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI", callbackItem.uri);
				cacheIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY", false);
				startService(cacheIntent);
				return true;
			}
			case 13: // cancel download
			{
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.get(which);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			case 14: case 15:
			{
				playIndex(which);
				// report the event
				getEventAction();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: // pause track
			{
				// Pause and stop act only when this playlist is playing and the row is its current
				// one; otherwise the item is consumed with no effect.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(which))
				{
					audioService.startPosition = 0;
					audioService.setResumeOnLoad(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			}
			case 17: // stop track
			{
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(which))
				{
					audioService.startPosition = 0;
					audioService.setResumeOnLoad(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			}
			case 18: // rewind track to start
			{
				// Rewind: the current row of the playing list seeks to 0 and its stored progress
				// is reset; any other row only has stored progress reset, which needs the cache
				// service. Example: rewinding row 2 while row 5 plays resets row 2's progress
				// only.
				if (audioService != null && playlist != null)
				{
					boolean updated = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
					{
						audioService.startPosition = 0;
						audioService.setResumeOnLoad(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getCacheKey(which), 0);
						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getCacheKey(which), 0);
						updated = true;
					}
					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19: // delete file
			{
				if (playlist == null) break;
				audioItem = playlist.get(which);
				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteItem(audioItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.velverix.skibidi.rusian.musica.AudioCache.action.DELETE", null,
													 getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
					return true;
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Reached after a break, so unhandled actions still report the item as consumed; only id
		// -1 and unknown groups reach the base class.
		return true;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventAction()
	{
		return "Audio".toLowerCase() + "_event";
	}

	// Save playlist state
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// With no fully visible row the position saves as 0.
			int current = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (current == RecyclerView.NO_POSITION) current = 0;
			// These values go to the activity's own preferences file, separate from the mode file
			// of getPrefs; refreshList reads listIndex back.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", current);
					if (playlist != null)
					{
						// playlist.playerState must be non-null here, since its name is stored.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously before returning.
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// The playlist reaches the manager through its static holder rather than through the
		// intent.
		Intent saveIntent = new Intent("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.action.SAVE", null, this, Audio476724_PlaylistManager.class);
		saveIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME", "Audio476724_playlist.json");
		Audio476724_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play)
		{
			// Play hands this playlist to the service and starts its current index, or 0 without a
			// playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.velverix.skibidi.rusian.musica.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYER_TYPE", 0);
				startService(intent);
				// report the event
				getEventAction();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Switch to previous playlist item
			if (isPlayingCurrent())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// With no playback on this list only the local selection moves and the rows are
				// redrawn.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			// Switch to next playlist item
			if (isPlayingCurrent())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The indicator toggles between sequential and shuffle, with a toast naming the new
			// state.
			if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String toastMessage)
	{
		// The order is set on the local list, which is reshuffled when shuffling.
		if (playlist != null)
		{
			playlist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE)
			{
				// The service list is shuffled separately only when it is a different instance;
				// when onServiceConnected made them one object it was already shuffled above.
				// Example: a shared instance is shuffled once, a separate matching copy twice in
				// total.
				boolean shuffle = playlist == null || !servicePlaylist.isIdenticalTo(playlist);
				if (shuffle) servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(playbackOrder);

		// Save to preferences
		SharedPreferences p = getPrefs();
		if (p != null)
		{
			SharedPreferences.Editor editor = p.edit();
			if (editor != null)
			{
				// Stored by enum name; getShuffleMode parses it back with valueOf.
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private Playlist.PlaybackOrder getShuffleMode()
	{
		// The preference default is SEQUENTIAL's name, so a reachable preferences object always
		// yields a value; the playlist, service and SEQUENTIAL fallbacks apply only when getPrefs
		// returns null. A stored name that is not a constant makes valueOf throw.
		SharedPreferences p = getPrefs();
		Playlist.PlaybackOrder values = null;
		if (p != null)
			values = Playlist.PlaybackOrder.valueOf(p.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		if (values == null)
		{
			if (playlist != null)
				values = playlist.playbackOrder;
			else if (audioService != null)
				values = audioService.getPlaybackOrder();
			else
				values = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		return values;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Resolves like getShuffleMode, with OFF as the default name.
		SharedPreferences p = getPrefs();
		Playlist.RepeatMode values = null;
		if (p != null)
			values = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (values == null)
		{
			if (playlist != null)
				values = playlist.repeatMode;
			else if (audioService != null)
				values = audioService.getRepeatMode();
			else
				values = Playlist.RepeatMode.OFF;
		}
		return values;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// Unlike setShuffleMode, the service is told through its setRepeatMode rather than by
		// writing its playlist's field.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);

		// Save to preferences
		SharedPreferences p = getPrefs();
		if (p != null)
		{
			SharedPreferences.Editor editor = p.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	private SharedPreferences getPrefs()
	{
		// Named preferences file holding the shuffle and repeat modes.
		return getSharedPreferences("com.velverix.skibidi.rusian.musica.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean isPlayingCurrent()
	{
		// The common gate for player updates: true only when a service exists and its playlist
		// matches this screen's.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void updatePlayerControls()
	{
		// update player controls
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Idle state: bar disabled at 0, play shown, both times 0:00, no_track title, blinking
			// stopped and rows rebound.
			if (audioService == null || !isPlayingCurrent())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The service title replaces the current one only when the view was dropped or no
				// real title is shown yet.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				// Example: a position of 65000 with a duration of 180000 sets the bar to 65000 of
				// 180000, with both labels formatted by TimeFormatter; -1 shows 0:00.
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				position = audioService.getDuration();
				if (position != -1)
					setTotalTimeText(TimeFormatter.format(position));
				else
					setTotalTimeText("0:00");
				// Starts the one-second refresh loop only while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			}
			else
				seekBar.setProgress(0);

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// User drags seek the service only when it plays this list; the elapsed label
					// follows the thumb either way.
					if (fromUser && audioService != null)
					{
						if (isPlayingCurrent())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing counts only for this list, so pause is visible while this list plays and play
		// otherwise.
		isPlaying = isPlaying && isPlayingCurrent();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) { if (isPlaying) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE); }
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is kept even when the view is missing, so the text is saved and can be shown
		// later.
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String time)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(time);
	}

	private void setTotalTimeText(String time)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) timeTotalView.setText(time);
	}

	// Builds the "listening to" text: title (album, artist, year) plus the source when sharable
	private String describeTrack(AudioItem track)
	{
		// Example: title "Song", album "Best" and year "1999" give "Song (Best, 1999)". For a
		// sharable track the source follows after a space. Without a title the source alone is
		// used. A non-empty result is wrapped in listening_to.
		String trackPath = "";
		if (track != null)
		{
			String trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String trackAlbum = track.album;
				String trackArtist = track.artist;
				String trackYear = track.year;
				boolean foundAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean foundArtist = trackArtist != null && trackArtist.length() > 0;
				boolean foundYear = trackYear != null && trackYear.length() > 0;
				// if we are missing all of them, just output the title
				if (foundAlbum || foundArtist || foundYear)
				{
					// Details follow the title in the order album, artist, year, separated by
					// commas; an artist-only track gives "Song (Artist)".
					String described = trackTitle + " (";
					if (foundAlbum)
					{
						described += trackAlbum;
						if (foundArtist)
							described += ", " + trackArtist;
						if (foundYear)
							described += ", " + trackYear;
					}
					else if (foundArtist)
					{
						described += trackArtist;
						if (foundYear)
							described += ", " + trackYear;
					}
					else if (foundYear)
						described += trackYear;
					trackTitle = described + ")";
				}
				if (track.hasPublicUri())
					trackPath = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + track.uri;
				else
					trackPath = trackTitle;
			}
			else
			{
				String trackFile = track.uri;
				// With no title, a non-empty uri becomes the text whether or not it is public.
				if (trackFile != null && trackFile.length() > 0)
					trackPath = track.uri;
			}
		}
		return trackPath.length() == 0 ? trackPath : getString(R.string.listening_to, trackPath);
	}

	private void setRingtone(int index, int ringtoneType)
	{
		// This requires mounted external storage. Live streams cannot be set, and the ringtone
		// type is refused on devices without a phone radio.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index))
					selectedItem = playlist.get(index);
				if (selectedItem != null)
				{
					if (selectedItem.type.isLive())
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						// The service receives the item, the playlist folder and the
						// RingtoneManager type.
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.velverix.skibidi.rusian.musica.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setIntent.putExtra("com.velverix.skibidi.rusian.musica.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.velverix.skibidi.rusian.musica.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setIntent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private String getTypeLabel(int ringtoneType)
	{
		// Any type but ringtone, notification and alarm throws IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1, 2 and 3 set ringtone, notification and alarm. The pending request is cleared
		// whatever the outcome.
		switch (requestCode)
		{
			case 1:
			{
				// An empty grantResults, as when the request is interrupted, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		// Stores the action before asking, so onActivityResult can resume it when the settings
		// screen returns with request 50.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Application asks for permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the system write-settings page for this package.
								intent.setData(Uri.parse("package:com.velverix.skibidi.rusian.musica"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	private void applyWithStoragePermission(int requestCode, int position)
	{
		// The action is stored before any request so onRequestPermissionsResult, which receives
		// the same code 1 to 3, can resume it.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
					 Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The request code is read from the field when the button
										// is pressed.
										ActivityCompat.requestPermissions(Audio476724.this,
																		  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
																		  pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});
			}
			else
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
												  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												  requestCode);
		}
		else
		{
			// Permission already held: the action runs at once and the pending values are cleared.
			switch (requestCode)
			{
				case 1: { setRingtone(position, RingtoneManager.TYPE_RINGTONE); break; }
				case 2: { setRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break; }
				case 3: { setRingtone(position, RingtoneManager.TYPE_ALARM); break; }
				default: break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isToolbarEnabled() {	return true; }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
	{
		// -1 means no swatch; the player bar then keeps its background and the colors still go
		// through applyColorTheme.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyColorTheme(swatchTitleColor);
	}

	private void applyColorTheme(int swatchTitleColor)
	{
		// -1 means no swatch color; fall back to the toolbar theme's accent
		if (swatchTitleColor == -1)
		{
			int resId = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				swatchTitleColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, resId));
				accentColor = swatchTitleColor;
			}
		}
		else
			accentColor = swatchTitleColor;

		// iconColor starts as accentColor and is replaced by the theme's secondary color for it
		// when the toolbar theme attribute resolves.
		iconColor = accentColor;
		int resId = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
		if (resId != 0)
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), accentColor);

		// update the play/pause colors
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		// update the title color
		TextView label = (TextView)findViewById(R.id.track_title);
		if (label != null)
			label.setTextColor(accentColor);

		// update the current timer color
		label = (TextView)findViewById(R.id.time_current);
		if (label != null)
			label.setTextColor(accentColor);

		// update the prev/next
		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		// update the shuffle/repeat
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		// update the total timer color
		label = (TextView)findViewById(R.id.time_total);
		if (label != null)
			label.setTextColor(accentColor);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no write-settings check, so writing counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private boolean isPhoneAvailable()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available; PHONE_TYPE_NONE marks a device with no
		// phone radio.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Starts the refresh animation now, or once the menu item exists
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.g.b(refreshMenuItem);
			// progressPending is cleared once the animation has a menu item to run on.
			progressPending = false;
		}
		else
			progressPending = true;
	}

	void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.g.a(refreshMenuItem);
		// Clearing progressPending also drops a request still waiting for the menu.
		progressPending = false;
	}

	void stopBlinking()
	{
		if (blinkTask != null && timeCurrentView != null)
		{
			blinkTask.stop();
			// The label is forced visible so stopping during the hidden phase does not leave it
			// blank.
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isUrlNew(String url)
	{
		// This is false for null and for the source recorded in lastBadUrl.
		return url != null && !url.equals(lastBadUrl);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so each call changes its text and shows it again instead of
			// stacking new ones.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String title, DialogInterface.OnClickListener onOkListener,
								   DialogInterface.OnCancelListener onCancelListener)
	{
		// Callers' listeners treat BUTTON_POSITIVE as consent and any other button as refusal, and
		// their cancel listeners clear the pending values as refusal does.
		new android.support.v7.app.c.a(this).b(title).a(onOkListener).b(onOkListener).a(onCancelListener).b()
			   .show();
	}
}
