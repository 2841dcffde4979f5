/*
 * Runs a music screen that lists one playlist, drives a bound AudioService for playback and a
 * bound AudioCacheService for downloads, and mirrors their state in a seek bar, time labels,
 * play/pause buttons and list rows. The playlist is built straight from resource arrays, or, when
 * it needs expanding, is loaded or expanded by Audio476728_PlaylistManager and delivered later
 * through a broadcast. onStart binds both services and registers four local receivers, and onStop
 * undoes all of it, so the service fields may be null between those calls. onServiceConnected and
 * syncServicePlaylist reconcile the activity's playlist with the one the service already holds.
 * Context menu groups route per-row actions: setting sounds behind permission prompts, sharing,
 * the track info dialogs and cache operations.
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

public class Audio476728
  extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuCreateListener
{
  private static boolean featureEnabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
   * under the "material" key.
   */
  private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
  private int toolbarColor;
  private String statusText;
  /**
   * Taken from the binder in playerConnection and null until the first connection. onDestroy
   * clears it, but onStop only unbinds, so code must null-check it rather than rely on
   * serviceBound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * Set and cleared by cacheConnection; the rest of the class checks cacheService itself for null
   * instead.
   */
  private boolean cacheBound;
  /**
   * Null while unbound and cleared in onStop; the cache menu actions then fall back to start
   * intents sent to AudioCacheService.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Only one sync task runs at a time: startCacheSync cancels the previous one before starting
   * another, and onStop cancels and drops it.
   */
  private TrackCacheSyncTask pollTask;
  /**
   * Inflated by onCreateDialog for dialog 2; while it is null, refreshTrackInfoViews and the
   * scroll save in onSaveInstanceState do nothing.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info text, saved in the bundle and reapplied after layout
   * by refreshTrackInfoViews; showTrackInfo resets it to 0 for each new track.
   */
  int trackInfoScrollY;
  /**
   * These texts feed the dialog sections; a null or empty one hides its heading, divider and text
   * view. All of them are saved and restored through the instance state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched for dialog 3; kept across recreation under the
   * GettingTrackInfo key so onCreate knows a lookup was pending.
   */
  AudioItem pendingItem;
  /**
   * Running info lookup, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  MetadataTask currentTask;
  /**
   * A live stream url for which onPrepareDialog skips the query and shows empty metadata instead;
   * kept under the LastBad7Html key across recreation.
   */
  volatile String lastBadUrl;
  /**
   * True when the playlist comes from Audio476728_PlaylistManager rather than straight from
   * resources; it drives saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both playlist and service are ready; cleared after
   * onServiceConnected or refreshPlaylistAdapter acts on it.
   */
  private boolean playFirstPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean configRetained;
  protected RecyclerView playlistView;
  protected LinearLayoutManager playlistLayoutManager;
  /**
   * Refresh menu item, held only when needRefreshAction kept it in the menu; while it is null,
   * refresh progress calls are deferred through refreshPending.
   */
  private MenuItem refreshItem;
  /**
   * Set when a refresh progress change was asked for before the menu existed; onCreateOptionsMenu
   * replays updateRefreshMenu when it is set, and the flag survives recreation as
   * StartProgressWhenActionReady.
   */
  private boolean refreshPending;
  /**
   * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open; the dialog's listeners reset it, and onPrepareDialog
   * fills the views only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * The activity's playlist. onServiceConnected may swap it for the service's matching instance,
   * and PlaylistManagerReceiver replaces it with each newly loaded one.
   */
  private Playlist playlist;
  private CacheObserver cacheListener;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Style id for NameFormatter; -1 means none was chosen, and onCreate then fills in
   * NameFormatter.getDefaultNameId.
   */
  int colorStyle = -1;
  /**
   * Menu group (1 ringtone, 2 notification, 3 alarm) and row of a sound request that is waiting on
   * a permission; -1 in both means none is waiting.
   */
  private int pendingPermissionType = -1;
  private int pendingItemId = -1;
  private StreamType streamType = StreamType.STREAM;
  private Toast toast = null;
  /**
   * Tints for active and idle controls; applyThemeColors replaces both from the theme or the
   * toolbar swatch, starting in onCreate.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound follows the player connection; bindRequested marks a bind call whose connection
   * has not arrived yet, so onStart and playTrack do not bind twice, and onStop unbinds if either
   * flag is set.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Switches for the ringtone, notification, alarm and share context entries; each is checked both
   * when the menu is built and when a selection is handled. shareMenuEnabled only decides whether
   * the options menu keeps its share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Phase of the blinking time label, flipped on every blink tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created along with the activity, so posted runnables run on the thread that built it;
   * showTrackInfo and onPrepareDialog post their UI work through it.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read at the end of onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the AutoPlayTrack extra of a fresh launch; -1 means none. It is consumed
   * once, by onServiceConnected or refreshPlaylistAdapter, whichever sees both playlist and
   * service first.
   */
  private int autoPlayTrack = -1;
  
  /**
   * Binding callback for AudioService. On connect it adopts the service's playlist when it matches
   * the activity's, hands over the activity's playlist when the service has none, and leaves a
   * different playlist alone; then it starts any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      audioService = ((AudioService)((ServiceBinder)service).serviceReference.get());
      serviceBound = true;
      refreshPlaybackUi();
      // A paused track of this playlist restarts the blinking time label, which refreshPlaybackUi
      // itself never starts.
      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlinking();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist localPlaylist = audioService.getPlaylist();
        // A non-empty service playlist that does not match is left untouched, and only the
        // auto-play steps below run.
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          // For matching playlists the activity switches to the service's instance, so both hold
          // the same object with one current index, and the adapter is pointed at it.
          if (playlist.matches(localPlaylist))
          {
            playlist = localPlaylist;
            // startPosition 0 and setResumeOnLoad(false) accompany each handover of a playlist to
            // the service in this class.
            audioService.startPosition = 0;
            audioService.setResumeOnLoad(false);
            AudioListAdapter localAudioListAdapter = (AudioListAdapter)playlistView.getAdapter();
            if (localAudioListAdapter != null) {
              localAudioListAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          // The service holds no playlist or an empty one, so it takes the activity's.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumeOnLoad(false);
        }
        // The explicit track from the launch intent wins over playFirstPending; both are cleared
        // once acted on.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstPending = false;
        }
        else if (playFirstPending)
        {
          playTrack(0);
          playFirstPending = false;
        }
      }
      // The icons follow the saved preferences, not the service's playlist.
      updateModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only serviceBound is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };
  
  /**
   * Binding callback for AudioCacheService: on connect it names the cache file, loads this
   * screen's cache data and starts a sync so the rows show the current download state.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      cacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
      cacheBound = true;
      cacheService.setCacheFile("audio_cache.dat");
      cacheService.loadCache("Audio476728_cache.dat");
      startCacheSync();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheListener = null;
    }
  };
  
  // Toggles the current time label to make it blink while playback is paused
  private BlinkController blinkController = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      // Runs on each blink tick; with no time view yet there is nothing to toggle. Visibility
      // alternates between VISIBLE (0) and INVISIBLE (4), which keeps the label's space in the
      // layout so nothing shifts.
      if (currentTimeView != null)
      {
        if (blinkVisible) {
          currentTimeView.setVisibility(0);
        } else {
          currentTimeView.setVisibility(4);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  
  /**
   * Self-rescheduling progress updater: each run moves the seek bar and time label to the service
   * position and posts itself again after one second only while the service is playing, so it
   * stops by itself on pause or stop. refreshPlaybackUi starts it.
   */
  private Runnable progressTicker = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // A position of -1 shows 0:00 instead of a formatted time.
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
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Audio476728.this.progressTicker, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds the share text for one item, wrapped in R.string.listening_to. With title "Song",
   * artist "Band", album "Live" and year "Y", the inner text is "Song (Band, Live, Y)"; with only
   * a year it is "Song (Y)". A shareable item gets a space and its url appended. Without a title
   * the url alone is used, and with neither the result is "".
   */
  private String buildNowPlayingText(AudioItem paramAudioItem)
  {
    String text = "";
    if (paramAudioItem != null)
    {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = paramAudioItem.artist;
        String album = paramAudioItem.album;
        String year = paramAudioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = paramAudioItem.hasPublicUri() ? (title.length() > 0 ? title + " " : title) + paramAudioItem.uri : title;
      }
      else
      {
        String url = paramAudioItem.uri;
        if ((url != null) && (url.length() > 0)) {
          text = paramAudioItem.uri;
        }
      }
    }
    // An empty result stays empty instead of becoming listening_to around nothing, so callers can
    // detect it and substitute their own text.
    return text.length() == 0 ? text : getString(R.string.listening_to, new Object[] { text });
  }
  
  /**
   * The first argument is the menu group (1 ringtone, 2 notification, 3 alarm), which setRingtone
   * maps to the matching RingtoneManager types. Both values are stored first so
   * onRequestPermissionsResult and onActivityResult can finish the request. Every path that ends
   * the request resets them to -1.
   */
  private void setRingtoneWithPermission(int menuGroup, int position)
  {
    // Stored before any prompt, because a grant arrives later in a separate callback that needs
    // the group and row.
    this.pendingPermissionType = menuGroup;
    this.pendingItemId = position;
    // Without WRITE_EXTERNAL_STORAGE the method stops in this branch and the request continues
    // from onRequestPermissionsResult once the user answers.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the platform says a rationale should be shown, a confirmation dialog comes first; a
      // negative answer, any other button or a cancel clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Only the positive button goes on to the system request, reusing the group as the
            // request code.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE: 
              Audio476728.this.pendingPermissionType = -1;
              Audio476728.this.pendingItemId = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audio476728.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio476728.this.pendingPermissionType);
              break;
            default: 
              Audio476728.this.pendingPermissionType = -1;
              Audio476728.this.pendingItemId = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio476728.this.pendingPermissionType = -1;
            Audio476728.this.pendingItemId = -1;
          }
        });
        return;
      }
      // The menu group doubles as the request code, which onRequestPermissionsResult switches on.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, menuGroup);
      return;
    }
    // Permission already held: the group is mapped to its RingtoneManager type and the sound is
    // set now. A group outside 1 to 3 sets nothing.
    switch (menuGroup)
    {
    case 1: 
      setRingtone(position, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setRingtone(position, RingtoneManager.TYPE_ALARM);
      break;
    }
    // Cleared after the direct path too, so a later onActivityResult with code 50 finds no stored
    // request to repeat.
    this.pendingPermissionType = -1;
    this.pendingItemId = -1;
  }
  
  /**
   * Asks the playlist manager service to load the saved JSON playlist, with maxAgeMillis as the
   * maximum age in milliseconds. Results arrive through PlaylistManagerReceiver.
   */
  private void startPlaylistLoad(long maxAgeMillis)
  {
    Intent localIntent = new Intent("com.velverix.skibidi.rusian.musica.Audio476728.PlaylistManager.action.LOAD", null, this, Audio476728_PlaylistManager.class);
    localIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME", "Audio476728_playlist.json");
    localIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(localIntent);
  }
  
  /**
   * Final step of a track info lookup: clears the lookup state and, through the handler, closes
   * the progress dialog (3), fills the track info fields and opens the info dialog (2). Artist,
   * album and year are cleared each time; only the title, stream status text and item description
   * are shown.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final StreamMetadata paramStreamMetadata)
  {
    currentTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          String line = "line.separator";
          Audio476728.this.removeDialog(3);
          String trackInfoDescription = "";
          // Null or the shared empty metadata gives just the item's title and no status section.
          if ((paramStreamMetadata == null) || (paramStreamMetadata == StreamMetadata.empty()))
          {
            Audio476728.this.trackInfoTitle = paramAudioItem.title;
          }
          else
          {
            trackInfoDescription = System.getProperty(line);
            // With a song title the dialog title becomes the item title, an empty line and the
            // song title, for example "Radio", a blank line, then "Tune"; without one it is the
            // item title alone.
            Audio476728.this.trackInfoTitle = (paramStreamMetadata.getSongTitle().length() > 0 ? paramAudioItem.title + trackInfoDescription + trackInfoDescription + paramStreamMetadata.getSongTitle() : paramAudioItem.title);
            // Status text: online or offline, then current and unique listeners, peak, maximum and
            // bitrate, each on its own line in the string resources' formats.
            trackInfoDescription = Audio476728.this.getString(paramStreamMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + trackInfoDescription + Audio476728.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramStreamMetadata.currentListeners), Integer.valueOf(paramStreamMetadata.uniqueListeners) }) + trackInfoDescription + Audio476728.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramStreamMetadata.peakListeners) }) + trackInfoDescription + Audio476728.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramStreamMetadata.maxListeners) }) + trackInfoDescription + Audio476728.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramStreamMetadata.bitrate) });
          }
          Audio476728.this.trackInfoShoutcast = trackInfoDescription;
          Audio476728.this.trackInfoArtist = "";
          Audio476728.this.trackInfoAlbum = "";
          Audio476728.this.trackInfoYear = "";
          Audio476728.this.trackInfoDescription = paramAudioItem.description;
          // Scroll reset so a new track's description starts at the top.
          Audio476728.this.trackInfoScrollY = 0;
          Audio476728.this.showingTrackInfo = true;
          Audio476728.this.showDialog(2);
          Audio476728.this.isUrlNew(paramAudioItem.uri);
        }
      });
    }
  }
  
  /**
   * Drops the in-flight lookup and its item without cancelling anything, so the next
   * onSaveInstanceState no longer writes GettingTrackInfo.
   */
  static void clearDialogState(Audio476728 activity)
  {
    activity.currentTask = null;
    activity.pendingItem = null;
  }
  
  /**
   * Resets the saved scroll offset so the next refreshTrackInfoViews scrolls the description to
   * the top.
   */
  static void prepareTrackInfoDialog(Audio476728 activity)
  {
    activity.trackInfoScrollY = 0;
  }
  
  /**
   * Copies the track info fields into the inflated dialog view. Each of the five optional sections
   * (artist, album, year, stream status, description) is shown only for non-empty text and
   * otherwise hidden with GONE (8) together with its heading and divider, so the dialog has no
   * empty gaps. Does nothing before dialog 2 has been inflated.
   */
  static void refreshTrackInfoViews(final Audio476728 activity)
  {
    if (activity.trackInfoView == null) {
      return;
    }
    TextView localTextView = (TextView)activity.trackInfoView.findViewById(R.id.title_text);
    if (localTextView != null)
    {
      String text = null;
      if ((activity.trackInfoTitle != null) && (activity.trackInfoTitle.length() > 0)) {
        text = activity.trackInfoTitle;
      } else {
        // A missing or empty title falls back to track_has_no_title rather than a blank line.
        text = activity.getString(R.string.track_has_no_title);
      }
      localTextView.setText(text);
    }
    View headingView = activity.trackInfoView.findViewById(R.id.artist_heading);
    View divideView = activity.trackInfoView.findViewById(R.id.artist_line);
    localTextView = (TextView)activity.trackInfoView.findViewById(R.id.artist_text);
    if ((activity.trackInfoArtist != null) && (activity.trackInfoArtist.length() > 0))
    {
      if (headingView != null) {
        headingView.setVisibility(0);
      }
      if (divideView != null) {
        divideView.setVisibility(0);
      }
      if (localTextView != null)
      {
        localTextView.setText(activity.trackInfoArtist);
        localTextView.setVisibility(0);
      }
    }
    else
    {
      if (headingView != null) {
        headingView.setVisibility(8);
      }
      if (divideView != null) {
        divideView.setVisibility(8);
      }
      if (localTextView != null) {
        localTextView.setVisibility(8);
      }
    }
    headingView = activity.trackInfoView.findViewById(R.id.album_heading);
    divideView = activity.trackInfoView.findViewById(R.id.album_line);
    localTextView = (TextView)activity.trackInfoView.findViewById(R.id.album_text);
    if ((activity.trackInfoAlbum != null) && (activity.trackInfoAlbum.length() > 0))
    {
      if (headingView != null) {
        headingView.setVisibility(0);
      }
      if (divideView != null) {
        divideView.setVisibility(0);
      }
      if (localTextView != null)
      {
        localTextView.setText(activity.trackInfoAlbum);
        localTextView.setVisibility(0);
      }
    }
    else
    {
      if (headingView != null) {
        headingView.setVisibility(8);
      }
      if (divideView != null) {
        divideView.setVisibility(8);
      }
      if (localTextView != null) {
        localTextView.setVisibility(8);
      }
    }
    headingView = activity.trackInfoView.findViewById(R.id.year_heading);
    divideView = activity.trackInfoView.findViewById(R.id.year_line);
    localTextView = (TextView)activity.trackInfoView.findViewById(R.id.year_text);
    if ((activity.trackInfoYear != null) && (activity.trackInfoYear.length() > 0))
    {
      if (headingView != null) {
        headingView.setVisibility(0);
      }
      if (divideView != null) {
        divideView.setVisibility(0);
      }
      if (localTextView != null)
      {
        localTextView.setText(activity.trackInfoYear);
        localTextView.setVisibility(0);
      }
    }
    else
    {
      if (headingView != null) {
        headingView.setVisibility(8);
      }
      if (divideView != null) {
        divideView.setVisibility(8);
      }
      if (localTextView != null) {
        localTextView.setVisibility(8);
      }
    }
    headingView = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
    divideView = activity.trackInfoView.findViewById(R.id.shoutcast_line);
    localTextView = (TextView)activity.trackInfoView.findViewById(R.id.shoutcast_text);
    if ((activity.trackInfoShoutcast != null) && (activity.trackInfoShoutcast.length() > 0))
    {
      if (headingView != null) {
        headingView.setVisibility(0);
      }
      if (divideView != null) {
        divideView.setVisibility(0);
      }
      if (localTextView != null)
      {
        localTextView.setText(activity.trackInfoShoutcast);
        localTextView.setVisibility(0);
      }
    }
    else
    {
      if (headingView != null) {
        headingView.setVisibility(8);
      }
      if (divideView != null) {
        divideView.setVisibility(8);
      }
      if (localTextView != null) {
        localTextView.setVisibility(8);
      }
    }
    headingView = activity.trackInfoView.findViewById(R.id.description_heading);
    divideView = activity.trackInfoView.findViewById(R.id.description_line);
    localTextView = (TextView)activity.trackInfoView.findViewById(R.id.description_text);
    if ((activity.trackInfoDescription != null) && (activity.trackInfoDescription.length() > 0))
    {
      if (headingView != null) {
        headingView.setVisibility(0);
      }
      if (divideView != null) {
        divideView.setVisibility(0);
      }
      if (localTextView != null)
      {
        localTextView.setText(activity.trackInfoDescription);
        localTextView.setVisibility(0);
        // The scroll offset is restored only when a description is shown.
        final ScrollView scrollView = (ScrollView)activity.trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          // scrollTo is posted because the view has no height until layout runs. Calling it
          // directly would not restore activity.trackInfoScrollY.
          scrollView.post(new Runnable()
          {
            @Override
            public final void run()
            {
              scrollView.scrollTo(0, activity.trackInfoScrollY);
            }
          });
        }
      }
    }
    else
    {
      if (headingView != null) {
        headingView.setVisibility(8);
      }
      if (divideView != null) {
        divideView.setVisibility(8);
      }
      if (localTextView != null) {
        localTextView.setVisibility(8);
      }
    }
  }
  
  /**
   * Tints the shuffle indicator: SHUFFLE gets activeColor, SEQUENTIAL resets the icon and gets
   * inactiveColor. The default branch does the same as SEQUENTIAL.
   */
  private void updateShuffleIcon(Playlist.PlaybackOrder paramPlaybackOrder)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int color;
      switch (paramPlaybackOrder)
      {
      case SEQUENTIAL: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE: 
        color = activeColor;
        break;
      default: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the order to both the activity's and the service's playlist, refreshes the icon, and
   * stores the order's name under PLAYLIST_MODE. toastMessage is shown as a toast only when
   * non-empty; menu callers pass null to stay silent.
   */
  private void setPlaybackOrder(Playlist.PlaybackOrder paramPlaybackOrder, String toastMessage)
  {
    if (playlist != null)
    {
      playlist.playbackOrder = paramPlaybackOrder;
      if (paramPlaybackOrder == Playlist.PlaybackOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist localPlaylist = null;
    if (audioService != null) {
      localPlaylist = audioService.getPlaylist();
    }
    if (localPlaylist != null)
    {
      localPlaylist.playbackOrder = paramPlaybackOrder;
      // The service copy is shuffled separately only when isIdenticalTo reports it is not the
      // activity's playlist, which was shuffled just above; with no activity playlist it is always
      // shuffled.
      if ((paramPlaybackOrder == Playlist.PlaybackOrder.SHUFFLE) && ((playlist == null) || (!localPlaylist.isIdenticalTo(playlist)))) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIcon(paramPlaybackOrder);
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        // Stored by enum name and parsed back with valueOf in getSavedShuffleMode, so the stored
        // string must stay a valid constant name.
        localEditor.putString("PLAYLIST_MODE", paramPlaybackOrder.name());
        localEditor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }
  
  /**
   * Picks the repeat icon and tint: ONE_TRACK switches to the repeat-one drawable, ONE_TRACK and
   * ALL_TRACKS end with activeColor, and OFF keeps the plain drawable with inactiveColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int color;
      switch (paramRepeatMode)
      {
      case OFF: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      case ONE_TRACK: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = activeColor;
        break;
      case ALL_TRACKS: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
        color = activeColor;
        break;
      default: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Same pattern as setPlaybackOrder for the repeat mode: the service, the activity's playlist,
   * the icon and the REPEAT_MODE preference are updated, and a non-empty message is shown as a
   * toast.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String toastMessage)
  {
    if (audioService != null) {
      audioService.setRepeatMode(paramRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = paramRepeatMode;
    }
    updateRepeatIcon(paramRepeatMode);
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }
  
  /**
   * The one click listener is given to two chained calls and the cancel listener to a third;
   * callers tell the buttons apart by the which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new android.support.v7.app.c.a(this).b(message).a(paramOnClickListener).b(paramOnClickListener).a(paramOnCancelListener).b().show();
  }
  
  /**
   * Exactly one of play and pause is visible (8 is View.GONE). Pause shows only when isPlaying
   * is true and the service plays this activity's playlist.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause = (isPlaying) && (isPlayingCurrentPlaylist());
    // Button views are found once and then kept in their fields.
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(8);
      } else {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(0);
      } else {
        pauseButton.setVisibility(8);
      }
    }
  }
  
  /**
   * False without a bound cache service or for a null or empty path; otherwise checks that the
   * path exists on disk. The sync task also calls this on its background thread.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return (cacheService != null) && (path != null) && (path.length() > 0) && (new File(path).exists());
  }
  
  /**
   * Restarts the background cache reconciliation, cancelling any earlier run so only the newest
   * one changes cache state. The adapter is redrawn right away with the current state, and the
   * task redraws again when it changes anything. playlistView must already exist, which holds
   * after onCreate.
   */
  void startCacheSync()
  {
    if (pollTask != null) {
      pollTask.cancel(true);
    }
    pollTask = new TrackCacheSyncTask();
    pollTask.activity = this;
    pollTask.execute();
    if (playlistView.getAdapter() != null) {
      playlistView.getAdapter().notifyDataSetChanged();
    }
  }
  
  /**
   * False for null or for the url recorded in lastBadUrl; onPrepareDialog uses this to skip a
   * lookup for that stream.
   */
  private boolean isUrlNew(String url)
  {
    return (url != null) && (!url.equals(lastBadUrl));
  }
  
  /**
   * Used when the app cannot modify system settings (API 23 and up). Stores the request, and on
   * confirmation opens the system MANAGE_WRITE_SETTINGS screen for this package with request code
   * 50; onActivityResult then checks again and continues. Any other answer or a cancel clears the
   * pending request.
   */
  private void requestWriteSettingsPermission(int menuGroup, int position)
  {
    pendingPermissionType = menuGroup;
    pendingItemId = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.velverix.skibidi.rusian.musica"));
          Audio476728.this.startActivityForResult(localIntent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE: 
          Audio476728.this.pendingPermissionType = -1;
          Audio476728.this.pendingItemId = -1;
          break;
        default: 
          Audio476728.this.pendingPermissionType = -1;
          Audio476728.this.pendingItemId = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio476728.this.pendingPermissionType = -1;
        Audio476728.this.pendingItemId = -1;
      }
    });
  }
  
  // Hands the freshly loaded playlist to the service, keeping the track that is currently selected there
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.validate();
        // When the service already holds the activity's current playlist, no index is carried over
        // and only the player state is copied below.
        if (!localPlaylist.isIdenticalTo(playlist))
        {
          // A different playlist that does not match the new one stays with the service, and the
          // method returns without handing over.
          if (!localPlaylist.matches(paramPlaylist)) {
            return;
          }
          // Carries over the selection: the service playlist's current index is kept when it
          // points at the item the service has loaded; otherwise the item is searched in the new
          // playlist, first as an item and then by its uri. For example, with the service list's
          // index at -1 and its item at row 6 of the new list, 6 becomes current.
          int index = localPlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSameTrack(localPlaylist.get(index), audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              index = paramPlaylist.indexOf(localAudioItem);
              if (index == -1) {
                index = paramPlaylist.indexOf(localAudioItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or one out of range leaves the new playlist's selection as it was.
          if (paramPlaylist.isValidIndex(index)) {
            paramPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied so the reloaded list shows the same playing or paused state.
        paramPlaylist.playerState = audioService.getState();
      }
      // Also reached when the service has no playlist yet. startPosition is reset on every handover.
      audioService.setPlaylist(paramPlaylist);
      audioService.startPosition = 0;
    }
  }
  
  /**
   * Reuses a single Toast and only replaces its text; null or empty text shows nothing.
   */
  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }
  
  /**
   * Sets the control tints. -1 means no color was given: activeColor then becomes the primary text
   * color of the toolbar theme, or stays as it was when there is no toolbar theme. inactiveColor
   * is derived from activeColor through ThemeUtils.getSecondaryColor, or equals it without a
   * toolbar theme.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeRes = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
      if (themeRes != 0)
      {
        color = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, themeRes));
        activeColor = color;
      }
    }
    else
    {
      activeColor = color;
    }
    inactiveColor = activeColor;
    int themeRes = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
    if (themeRes != 0)
    {
      Context localContext = ThemeUtils.getThemedContext(this, themeRes);
      inactiveColor = ThemeUtils.getSecondaryColor(localContext, activeColor);
    }
    // Play, pause, prev, next, the title and both time labels take activeColor; the shuffle and
    // repeat indicators start with inactiveColor until updateModeIcons tints them by mode.
    ImageView localImageView = (ImageView)findViewById(R.id.play);
    if (localImageView != null) {
      localImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.pause);
    if (localImageView != null) {
      localImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView = (TextView)findViewById(R.id.track_title);
    if (localTextView != null) {
      localTextView.setTextColor(activeColor);
    }
    localTextView = (TextView)findViewById(R.id.time_current);
    if (localTextView != null) {
      localTextView.setTextColor(activeColor);
    }
    localImageView = (ImageView)findViewById(R.id.prev);
    if (localImageView != null) {
      localImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.next);
    if (localImageView != null) {
      localImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView != null) {
      localImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      localImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    localTextView = (TextView)findViewById(R.id.time_total);
    if (localTextView != null) {
      localTextView.setTextColor(activeColor);
    }
  }
  
  /**
   * position is a playlist index and ringtoneType a RingtoneManager type (ringtone,
   * notification or alarm). It requires mounted external storage, a valid index and a non-live
   * item, and a ringtone also requires telephony. SetRingtoneService does the actual write.
   */
  private void setRingtone(int position, int ringtoneType)
  {
    String message;
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem localAudioItem = null;
        if (playlist.isValidIndex(position)) {
          localAudioItem = playlist.get(position);
        }
        if (localAudioItem != null)
        {
          // Live items are refused; the toast names the sound kind through getRingtoneTypeName.
          if (localAudioItem.type.isLive())
          {
            message = getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) });
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
          }
          // Without telephony, notification and alarm sounds can still be set, but not a ringtone.
          if ((!isPhoneCapable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.velverix.skibidi.rusian.musica.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.velverix.skibidi.rusian.musica.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          localIntent.putExtra("com.velverix.skibidi.rusian.musica.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(localIntent);
        }
        else
        {
          message = getString(R.string.error_could_not_get_selected_item);
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        message = getString(R.string.error_no_playlist);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      message = getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) });
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }
  
  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  
  /**
   * Selects the row, hands the playlist to the service and starts the service with that
   * TRACK_INDEX. Nothing is sent when the adapter has no item at the position or the service is
   * not connected, though the selection still moves.
   */
  private void playTrack(int position)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioListAdapter localAudioListAdapter = (AudioListAdapter)playlistView.getAdapter();
    AudioItem localAudioItem = null;
    if (localAudioListAdapter != null) {
      localAudioItem = localAudioListAdapter.getItem(position);
    }
    if ((localAudioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumeOnLoad(false);
      Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      localIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.TRACK_INDEX", position);
      startService(localIntent);
      // Dropping titleView makes refreshPlaybackUi's title check pass, so the title is taken from
      // the service again.
      titleView = null;
      // When not bound, the start intent doubles as the bind intent and refreshPlaybackUi runs
      // later from onServiceConnected.
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Accepts only the three RingtoneManager types and throws for anything else, so callers
   * must pass the mapped type, not the menu group.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int nameRes = 0;
    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      nameRes = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      nameRes = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM: 
      nameRes = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(nameRes);
  }
  
  /**
   * statusText keeps the last title even without a view; it is saved across recreation and
   * compared against no_track by the playback code.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }
  
  /**
   * Rebuilds the playlist from the resource arrays through the manager service. A playlist holding
   * only the path, saved modes and owner class is parked with setLoadedPlaylist, the intent names
   * the four resource arrays and the JSON file, and SAVE_AFTER_EXPANDING is set. The outcome
   * arrives as a PLAYLIST_EXPANDED or ERROR broadcast; updateRefreshMenu is called now or deferred
   * until the menu exists.
   */
  private void startPlaylistExpand()
  {
    Context localContext = getApplicationContext();
    Intent localIntent = new Intent("com.velverix.skibidi.rusian.musica.Audio476728.PlaylistManager.action.EXPAND", null, localContext, Audio476728_PlaylistManager.class);
    Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
    localPlaylistBuilder.path = "Audio476728/playlist_907237_702461_476728";
    localPlaylistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    localPlaylistBuilder.shuffleMode = getSavedShuffleMode();
    localPlaylistBuilder.repeatMode = getSavedRepeatMode();
    localPlaylistBuilder.ownerClassName = getClass().getName();
    Playlist localPlaylist = localPlaylistBuilder.build();
    Audio476728_PlaylistManager.setLoadedPlaylist(localPlaylist);
    localIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476728_track_files);
    localIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476728_track_titles);
    localIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476728_track_descriptions);
    localIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476728_track_types);
    localIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME", "Audio476728_playlist.json");
    localIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    updateRefreshMenu();
  }
  
  /**
   * Points the list at the current playlist, creating the adapter on first use, and scrolls back
   * to the row saved as listIndex by savePlaylistState. It then acts on a pending auto-play only
   * while the service is preparing or is paused on a different playlist; otherwise the request is
   * dropped. For example, with AutoPlayTrack 2 and the service paused on this same playlist,
   * nothing plays and autoPlayTrack returns to -1.
   */
  private void refreshPlaylistAdapter()
  {
    if (playlistView == null) {
      return;
    }
    if (playlistView.getAdapter() == null)
    {
      AudioListAdapter localAudioListAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476728);
      playlistView.setAdapter(localAudioListAdapter);
    }
    else
    {
      AudioListAdapter localAudioListAdapter = (AudioListAdapter)playlistView.getAdapter();
      if (localAudioListAdapter != null) {
        localAudioListAdapter.setPlaylist(playlist);
      }
    }
    SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      // listIndex defaults to 0, the top row, before anything was saved.
      int listIndex = localSharedPreferences.getInt("listIndex", 0);
      if (playlistLayoutManager != null) {
        playlistLayoutManager.scrollToPosition(listIndex);
      }
    }
    // Without a service the pending auto-play is left for onServiceConnected.
    if ((playlist != null) && (audioService != null))
    {
      boolean samePlaylist;
      if (autoPlayTrack >= 0)
      {
        samePlaylist = playlist.matches(audioService.getPlaylist());
        if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!playFirstPending) {
          return;
        }
        samePlaylist = playlist.matches(audioService.getPlaylist());
        if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      playFirstPending = false;
    }
  }
  
  /**
   * Opened by a fixed name, unlike getPreferences(), which is private to this activity. The
   * shuffle and repeat modes live here.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.velverix.skibidi.rusian.musica.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Saved REPEAT_MODE, OFF when never saved. The fallbacks to the playlist and the service apply
   * only when the preferences object is null.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences localSharedPreferences = getAudioPreferences();
    Playlist.RepeatMode localRepeatMode = null;
    if (localSharedPreferences != null) {
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (localRepeatMode == null) {
      if (playlist != null) {
        localRepeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        localRepeatMode = audioService.getRepeatMode();
      } else {
        localRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return localRepeatMode;
  }
  
  /**
   * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL.
   */
  private Playlist.PlaybackOrder getSavedShuffleMode()
  {
    SharedPreferences localSharedPreferences = getAudioPreferences();
    Playlist.PlaybackOrder localPlaybackOrder = null;
    if (localSharedPreferences != null) {
      localPlaybackOrder = Playlist.PlaybackOrder.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
    }
    if (localPlaybackOrder == null) {
      if (playlist != null) {
        localPlaybackOrder = playlist.playbackOrder;
      } else if (audioService != null) {
        localPlaybackOrder = audioService.getPlaybackOrder();
      } else {
        localPlaybackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
      }
    }
    return localPlaybackOrder;
  }
  
  /**
   * Saves, in this activity's private preferences, the first fully visible row (0 when none is),
   * the player state and the current index. Only listIndex is read back here, by
   * refreshPlaylistAdapter. Nothing is saved before the layout manager exists.
   */
  private void savePlaylistState()
  {
    if (playlistLayoutManager != null)
    {
      int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            localEditor.putString("playerState", playlist.playerState.name());
            localEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }
  
  /**
   * True only while the service's playlist matches this activity's; the controls, receivers and
   * seek bar treat any other service state as idle for this screen.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // Before API 23 no runtime grant is needed to write settings, so the answer is true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * A missing TelephonyManager counts as capable; PHONE_TYPE_NONE (0) means no telephony, which
   * hides and blocks the ringtone option.
   */
  private boolean isPhoneCapable()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }
  
  /**
   * Applies the refresh-progress call to the menu item when it exists; otherwise refreshPending
   * defers it to onCreateOptionsMenu.
   */
  private void updateRefreshMenu()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.g.b(refreshItem);
      refreshPending = false;
    }
    else
    {
      refreshPending = true;
    }
  }
  
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /**
   * Counterpart of updateRefreshMenu; it also drops any deferred request so a later menu build
   * does not replay it.
   */
  private void hideRefreshProgress()
  {
    if (refreshItem != null) {
      android.support.v4.view.g.a(refreshItem);
    }
    refreshPending = false;
  }
  
  /**
   * Redraws the player controls from the service. The seek bar is looked up every time because
   * onStop clears the field. If the service plays this playlist, the bar is enabled and set from
   * duration and position, the ticker starts while playing and a seek listener is installed;
   * otherwise everything resets to no_track and 0:00 and the rows are redrawn. Without a seek bar
   * view nothing happens.
   */
  private void refreshPlaybackUi()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null) {
      if ((audioService != null) && (isPlayingCurrentPlaylist()))
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when there is none yet or it still reads no_track, so a
          // title already shown is kept.
          if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          String timeText;
          int i = audioService.getPosition();
          if (i != -1)
          {
            seekBar.setProgress(i);
            timeText = TimeFormatter.format(i);
          }
          else
          {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          i = audioService.getDuration();
          // -1 from getDuration also shows 0:00.
          timeText = i != -1 ? TimeFormatter.format(i) : "0:00";
          setTotalTimeText(timeText);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressTicker, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while the service plays this playlist; the time label
            // follows the thumb either way.
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter localAdapter = playlistView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Asks the manager to save the activity's playlist to Audio476728_playlist.json; the playlist is
   * parked with setLoadedPlaylist before the SAVE intent is sent.
   */
  private void savePlaylistToService()
  {
    Intent localIntent = new Intent("com.velverix.skibidi.rusian.musica.Audio476728.PlaylistManager.action.SAVE", null, this, Audio476728_PlaylistManager.class);
    localIntent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME", "Audio476728_playlist.json");
    Audio476728_PlaylistManager.setLoadedPlaylist(playlist);
    startService(localIntent);
  }
  
  private void startBlinking()
  {
    if (blinkController != null) {
      blinkController.start();
    }
  }
  
  /**
   * Stopping also forces the label back to VISIBLE, so it never stays hidden at the off phase.
   * Does nothing until currentTimeView has been found.
   */
  private void stopBlinking()
  {
    if ((blinkController != null) && (currentTimeView != null))
    {
      blinkController.stop();
      currentTimeView.setVisibility(0);
    }
  }
  
  private void updateModeIcons()
  {
    updateShuffleIcon(getSavedShuffleMode());
    updateRepeatIcon(getSavedRepeatMode());
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions are ignored; any other plays that row.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds the per-row context menu. The group id encodes the action and the item id is the row,
   * which onContextItemSelected reads back. Download entries need cacheable, non-live items; play,
   * rewind, and pause and stop for the current row, appear only with caching enabled; the ringtone
   * entry also needs telephony.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu paramContextMenu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem localAudioItem = playlist.get(position);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneEnabled) && (isPhoneCapable())) {
        paramContextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        paramContextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        paramContextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        paramContextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      if ((localAudioItem != null) && (CachePreferences.isCacheEnabled()))
      {
        if ((localAudioItem.isCacheable()) && (!localAudioItem.type.isLive()))
        {
          paramContextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          paramContextMenu.add(12, position, 0, R.string.audio_context_menu_download);
          paramContextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          paramContextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        paramContextMenu.add(14, position, 0, R.string.audio_context_menu_play);
        if (playlist.isCurrentIndex(position))
        {
          paramContextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
          paramContextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        paramContextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio476728_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentReachability.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent paramIntent)
  {
    // Code 50 is the return from the write-settings screen opened by
    // requestWriteSettingsPermission. With the grant now present, a stored request resumes through
    // setRingtoneWithPermission, which may in turn ask for storage access; without it the request
    // is dropped.
    if (requestCode == 50) {
      if (canWriteSettings())
      {
        if ((pendingPermissionType != -1) && (pendingItemId != -1)) {
          setRingtoneWithPermission(pendingPermissionType, pendingItemId);
        }
      }
      else
      {
        pendingPermissionType = -1;
        pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, paramIntent);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Handles the player bar buttons. Play, pause and stop go to the service as start intents; prev
   * and next go to the service only when it plays this playlist and otherwise just move the local
   * selection and redraw the rows.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView != null)
    {
      int viewId = paramView.getId();
      Intent localIntent;
      if (viewId == R.id.play)
      {
        if (audioService != null)
        {
          // Play replaces the service's playlist with this one and starts it at the current index
          // (0 without a playlist), with player type 0.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          localIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          localIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYER_TYPE", 0);
          startService(localIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause)
      {
        if (audioService != null)
        {
          localIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(localIntent);
        }
      }
      else if (viewId == R.id.stop)
      {
        if (audioService != null)
        {
          localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(localIntent);
        }
      }
      else if (viewId == R.id.prev)
      {
        if (isPlayingCurrentPlaylist())
        {
          localIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(localIntent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter localAdapter = playlistView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          localIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(localIntent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter localAdapter = playlistView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        // Shuffle toggles from the saved mode, not from the playlist's field.
        Playlist.PlaybackOrder localPlaybackOrder = getSavedShuffleMode();
        if (localPlaybackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
          setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
        Playlist.RepeatMode localRepeatMode = getSavedRepeatMode();
        switch (localRepeatMode)
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          return;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          return;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          return;
        default: 
          return;
        }
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    // The item id is the playlist row set in onCreateContextMenu; -1 or an unknown group goes to
    // the superclass. Every handled group returns true even when its checks stop it from doing
    // anything.
    int position = paramMenuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    switch (paramMenuItem.getGroupId())
    {
    case 1: 
      if (ringtoneEnabled)
      {
        // Setting a sound needs permission to modify system settings and then storage write
        // access; requestWriteSettingsPermission covers the first and setRingtoneWithPermission
        // the second.
        if (canWriteSettings()) {
          setRingtoneWithPermission(1, position);
        } else {
          requestWriteSettingsPermission(1, position);
        }
      }
      return true;
    case 2: 
      if (notificationEnabled)
      {
        if (canWriteSettings()) {
          setRingtoneWithPermission(2, position);
        } else {
          requestWriteSettingsPermission(2, position);
        }
      }
      return true;
    case 3: 
      if (alarmEnabled)
      {
        if (canWriteSettings()) {
          setRingtoneWithPermission(3, position);
        } else {
          requestWriteSettingsPermission(3, position);
        }
      }
      return true;
    case 4: 
      if (shareEnabled)
      {
        Intent localIntent = null;
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.get(position);
          if (localAudioItem != null)
          {
            String shareText = buildNowPlayingText(localAudioItem);
            // An item with neither title nor url gives empty text, replaced by listening_to around
            // NameFormatter.format's output.
            if (shareText.length() == 0) {
              shareText = getString(R.string.listening_to, new Object[] { NameFormatter.format(this, colorStyle) });
            }
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (localIntent != null) {
          startActivity(localIntent);
        }
      }
      return true;
    case 6: 
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.get(position);
        if (localAudioItem != null)
        {
          localAudioItem.type.isLive();
          // Showing dialog 3 makes onPrepareDialog start the lookup for pendingItem.
          pendingItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    case 11: 
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.get(position);
        if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.type.isLive()))
        {
          // Download and play: the play intent becomes a PendingIntent handed to the cache as its
          // autoplay intent. Fresh request codes from IdGenerator keep PendingIntents for
          // different tracks apart, since intents that differ only in extras otherwise match the
          // same PendingIntent.
          int requestCode = IdGenerator.next();
          Playlist localPlaylist = playlist;
          String title = localAudioItem.title;
          Intent localIntent = new Intent("com.velverix.skibidi.rusian.musica.audio.action.PLAY", null, this, AudioService.class);
          localIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.TRACK_INDEX", position);
          localIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYER_TYPE", 0);
          if (localPlaylist != null) {
            localIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYLIST_ID", localPlaylist.id);
          }
          localIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYLIST_MANAGER_PREFIX", Audio476728_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            localIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.TITLE", title);
          }
          // The playlist load intent travels along as a PendingIntent too, pointing at the same
          // JSON file.
          Intent loadIntent = Audio476728_PlaylistManager.createLoadIntent(this, "Audio476728_playlist.json");
          localIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent playIntent = PendingIntent.getService(this, requestCode, localIntent, 0);
          if (playIntent == null)
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          // With the cache bound the call goes straight to it; otherwise a DOWNLOAD start intent
          // carries the uri, AUTOPLAY true and the play PendingIntent.
          if (cacheService != null)
          {
            cacheService.download(localAudioItem.uri, false, true, playIntent);
          }
          else
          {
            Intent downloadIntent = new Intent("com.velverix.skibidi.rusian.musica.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI", localAudioItem.uri);
            downloadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY_INTENT", playIntent);
            startService(downloadIntent);
          }
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      return true;
    case 12: 
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.get(position);
        if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.type.isLive()))
        {
          // A plain download queues the uri with the bound cache, or sends DOWNLOAD with AUTOPLAY
          // false when unbound.
          if (cacheService != null)
          {
            cacheService.queueDownload(localAudioItem.uri);
            return true;
          }
          Intent localIntent = new Intent("com.velverix.skibidi.rusian.musica.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          localIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI", localAudioItem.uri);
          localIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.AUTOPLAY", false);
          startService(localIntent);
        }
      }
      return true;
    case 13: 
      // Cancelling needs the bound cache; when unbound nothing happens.
      if ((playlist != null) && (cacheService != null))
      {
        AudioItem localAudioItem = playlist.get(position);
        if (localAudioItem != null) {
          cacheService.cancelDownload(localAudioItem.uri);
        }
      }
      return true;
    case 14: 
    case 15: 
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    case 16: 
      // Pause and stop act only when the row is the current track of the playlist the service
      // plays.
      if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
      {
        audioService.startPosition = 0;
        audioService.setResumeOnLoad(false);
        Intent localIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(localIntent);
      }
      return true;
    case 17: 
      if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
      {
        audioService.startPosition = 0;
        audioService.setResumeOnLoad(false);
        Intent localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(localIntent);
      }
      return true;
    case 18: 
      // Rewind: for the current track the service seeks to 0; in both branches the cache's saved
      // progress for the row's cache key goes to 0 when the cache is bound. Rows are redrawn only
      // if something was reset.
      if ((audioService != null) && (playlist != null))
      {
        boolean reset = false;
        if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
        {
          audioService.startPosition = 0;
          audioService.setResumeOnLoad(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setItemProgress(playlist.getCacheKey(position), 0);
          }
          reset = true;
        }
        else if (cacheService != null)
        {
          cacheService.setItemProgress(playlist.getCacheKey(position), 0);
          reset = true;
        }
        if (reset)
        {
          RecyclerView.Adapter localAdapter = playlistView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
      }
      return true;
    case 19: 
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.get(position);
        if (localAudioItem != null)
        {
          // Delete goes to the bound cache or, when unbound, as a DELETE start intent.
          if (cacheService != null)
          {
            cacheService.deleteItem(localAudioItem.uri);
            return true;
          }
          Intent localIntent = new Intent("com.velverix.skibidi.rusian.musica.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          localIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.FROM_URI", localAudioItem.uri);
          startService(localIntent);
        }
      }
      return true;
    default: 
      return super.onContextItemSelected(paramMenuItem);
    }
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    // Builds the UI, restores saved state and gets a playlist: directly from the resource arrays
    // when no expansion is needed, otherwise by asking the manager to load the saved JSON, whose
    // result arrives later through PlaylistManagerReceiver. Services are bound later, in onStart.
    super.onCreate(paramBundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio476728_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // -1 (View.NO_ID) leaves the inflated root with the id from its own layout.
      localViewStub.setInflatedId(-1);
      View localView = localViewStub.inflate();
      if (localView == null) {
        localViewStub.setVisibility(8);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.stop);
    if (button != null) {
      button.setOnClickListener(this);
    }
    playlistView = ((RecyclerView)findViewById(R.id.recycler));
    playlistView.setHasFixedSize(true);
    playlistLayoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(playlistLayoutManager);
    if (colorStyle == -1) {
      colorStyle = NameFormatter.getDefaultNameId(this);
    }
    boolean trackInfoPending;
    // Restores the track-info dialog state. trackInfoPending ends true when the dialog was showing
    // or a lookup was in progress.
    if (paramBundle != null)
    {
      trackInfoPending = paramBundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadUrl = paramBundle.getString("LastBad7Html");
      pendingItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (pendingItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      trackInfoYear = paramBundle.getString("TrackInfoYear");
      trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      statusText = paramBundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshPending = paramBundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent localIntent = getIntent();
    if ((localIntent != null) && (paramBundle == null))
    {
      // -1 means the intent asked for no particular track. A recreated screen doesn't read it
      // again.
      autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    playFirstPending = false;
    // While the manager is already loading or expanding, no new request is made and its broadcast
    // delivers the playlist; on a fresh start expandability is still worked out so the refresh
    // item appears.
    if (!Audio476728_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.needsExpansion(this, R.array.Audio476728_track_types, R.array.Audio476728_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Loads the saved JSON when it is at most a day old (86400000 ms); with the track info
        // dialog shown or a lookup pending, the maximum age passed is 0.
        startPlaylistLoad((!showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
      }
      else
      {
        // Non-expandable playlists are built at once from the four resource arrays with the saved
        // modes, and the list is filled immediately.
        Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        localPlaylistBuilder.path = "Audio476728/playlist_907237_702461_476728";
        Playlist.PlaylistBuilder resourceBuilder = localPlaylistBuilder.fromResources(this, R.array.Audio476728_track_files, R.array.Audio476728_track_titles, R.array.Audio476728_track_descriptions, R.array.Audio476728_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getSavedShuffleMode();
        resourceBuilder.repeatMode = getSavedRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      if (paramBundle == null)
      {
        playlistExpandable = Playlist.needsExpansion(this, R.array.Audio476728_track_types, R.array.Audio476728_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio476728_PlaylistManager.isExpanding(this)) {
        updateRefreshMenu();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
    setVolumeControlStream(3);
    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      lastRotation = localDisplay.getRotation();
    }
    // -1 asks applyThemeColors for the toolbar theme's default tint.
    applyThemeColors(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Managed dialogs: 2 is the track info view, 3 the indeterminate progress shown while track
    // info is fetched.
    switch (id)
    {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      // Both listeners attached here clear showingTrackInfo, so onPrepareDialog and
      // onSaveInstanceState treat the dialog as closed.
      return new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).a(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).b();
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      // Cancelling the progress stops the running lookup and removes the dialog, so the next
      // showDialog(3) creates it anew. With no task running, a cancel leaves the state as it is.
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (currentTask != null)
          {
            currentTask.cancel(true);
            currentTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    // The share item is forced into the bar with its icon; the refresh item is kept only when
    // needRefreshAction is set, and a progress change deferred in refreshPending is applied once
    // refreshItem is found.
    if (shareMenuEnabled)
    {
      MenuItem shareItem = paramMenu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshItem = paramMenu.findItem(R.id.refresh);
      if (refreshPending) {
        updateRefreshMenu();
      }
    }
    else
    {
      refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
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
    // Cancels any running lookup and drops the service reference before the activity goes away.
    if (currentTask != null)
    {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean handled;
    switch (paramMenuItem.getItemId())
    {
    // Scrolls to the current row, or explains by toast that there is none.
    case R.id.goto_current_track: 
      if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        playlistLayoutManager.scrollToPosition(playlist.getCurrentIndex());
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      handled = true;
      break;
    case R.id.refresh: 
      // The list position is saved first, then the playlist is expanded again from the resources.
      savePlaylistState();
      startPlaylistExpand();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      // Repeat options change the mode silently, without a toast, and count as unhandled when
      // there is no playlist.
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.share: 
    {
      // Share prefers the service's now-playing text plus the current item's public uri; with no
      // loaded track it builds text from the playlist's current item; with nothing at all it uses
      // listening_to around NameFormatter.format's output.
      String text = "";
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String nowPlayingText = audioService.getNowPlayingText();
        if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, new Object[] { nowPlayingText });
        }
        AudioItem localAudioItem = audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.hasPublicUri()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + localAudioItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[] { NameFormatter.format(this, colorStyle) }) : text;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(localIntent);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_off: 
      setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (audioService != null)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(paramMenuItem);
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // The list position and player state are committed on every pause, so they are on disk before
    // the activity can be stopped.
    savePlaylistState();
    configRetained = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog paramDialog)
  {
    super.onPrepareDialog(id, paramDialog);
    // For dialog 3 this starts the info lookup that fits the item: a stream metadata query for
    // live items (or empty metadata for lastBadUrl), an asset file task for bundled files, and a
    // remote file task otherwise. The task is kept in currentTask so the dialog's cancel can stop
    // it.
    if (id == 2)
    {
      // Views are filled only while showingTrackInfo is set; a restored dialog gets its texts from
      // the fields restored in onCreate.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        refreshTrackInfoViews(this);
      }
    }
    else if (id == 3)
    {
      final AudioItem localAudioItem = pendingItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLive())
        {
          if (isUrlNew(localAudioItem.uri))
          {
            pendingItem = localAudioItem;
            StreamMetadataTask localStreamMetadataTask = new StreamMetadataTask(new Audio476728TrackListener(this, localAudioItem));
            currentTask = localStreamMetadataTask;
            localStreamMetadataTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, StreamMetadata.empty());
          return;
        }
        pendingItem = localAudioItem;
        Audio476728TrackInfoCallback trackInfoListener = new Audio476728TrackInfoCallback(this, localAudioItem);
        if (localAudioItem.isAsset())
        {
          AssetFileTask localAssetFileTask = new AssetFileTask(trackInfoListener);
          currentTask = localAssetFileTask;
          try
          {
            String url = localAudioItem.uri;
            String folder = playlist.folder;
            // Asset paths join the playlist folder and the item's uri, so folder "tracks" and uri
            // "a.mp3" open "tracks/a.mp3"; a null or empty folder uses the uri alone.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
            localAssetFileTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException localIOException)
          {
            // If the asset cannot be opened, the lookup state is cleared and
            // Audio476728ResetRunnable is posted to the handler.
            localIOException.printStackTrace();
            currentTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Audio476728ResetRunnable(this, localAudioItem));
            }
            return;
          }
        }
        RemoteFileTask localAudioFileTask = new RemoteFileTask(trackInfoListener);
        currentTask = localAudioFileTask;
        localAudioFileTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // Without a pending item no lookup starts, and Audio476728ToastRunnable is posted instead.
      if (handler != null) {
        handler.post(new Audio476728ToastRunnable(this));
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    // Checks the shuffle and repeat radio entries from the saved modes; ONE_TRACK and ALL_TRACKS
    // map to their own items and anything else to repeat_mode_off.
    MenuItem localMenuItem = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem != null)
    {
      SubMenu shuffleMenu = localMenuItem.getSubMenu();
      if (shuffleMenu != null)
      {
        Playlist.PlaybackOrder localPlaybackOrder = getSavedShuffleMode();
        if (localPlaybackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
          localMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
        } else {
          localMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
        }
        if (localMenuItem != null) {
          localMenuItem.setChecked(true);
        }
      }
    }
    localMenuItem = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem != null)
    {
      SubMenu localSubMenu = localMenuItem.getSubMenu();
      if (localSubMenu != null)
      {
        Playlist.RepeatMode localRepeatMode = getSavedRepeatMode();
        int checkedItemId = R.id.repeat_mode_off;
        switch (localRepeatMode)
        {
        case ONE_TRACK: 
          checkedItemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedItemId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        localMenuItem = localSubMenu.findItem(checkedItemId);
        if (localMenuItem != null) {
          localMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  /**
   * Request codes 1 to 3 are the menu groups from setRingtoneWithPermission and map to
   * the matching RingtoneManager types. An empty result array means the request was interrupted, and
   * nothing is set. The pending request is cleared for every code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermissionType = -1;
    pendingItemId = -1;
  }
  
  @Override
  protected void onRestart()
  {
    // Back after being stopped: an expandable playlist is re-expanded when the manager's status is
    // EXPANDED and reloaded with a one-day maximum age when it is SAVED; other statuses change
    // nothing.
    super.onRestart();
    if (playlistExpandable)
    {
      AdLoader.refresh();
      PlaylistStatus localPlaylistStatus = Audio476728_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        startPlaylistExpand();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change; onPause clears it
    // again.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    // Saves dialog state and texts for onCreate to restore. The scroll offset is read from the
    // live view only while the dialog shows; otherwise no TrackInfoScrollY is written and onCreate
    // falls back to 0.
    super.onSaveInstanceState(paramBundle);
    if (pendingItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", pendingItem);
    }
    paramBundle.putString("LastBad7Html", lastBadUrl);
    paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View localView = trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", trackInfoArtist);
    paramBundle.putString("TrackInfoYear", trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", refreshPending);
    paramBundle.putBoolean("NeedRefreshAction", needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    paramBundle.putString("StatusText", statusText);
  }
  
  @Override
  protected void onStart()
  {
    // Binds the player once (START action, player type 0) unless a bind is done or pending, binds
    // the cache service on every start, and registers the four local receivers, each only if not
    // already registered. The final refreshPlaybackUi draws from whatever service reference is
    // held, and onServiceConnected redraws again.
    super.onStart();
    streamType = PodcastPreferences.getStreamType(this);
    if ((!serviceBound) && (!bindRequested))
    {
      bindRequested = true;
      Intent localIntent = new Intent("com.velverix.skibidi.rusian.musica.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.velverix.skibidi.rusian.musica.extra.PLAYER_TYPE", 0);
      bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    if (audioReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.velverix.skibidi.rusian.musica.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.velverix.skibidi.rusian.musica.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.velverix.skibidi.rusian.musica.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.velverix.skibidi.rusian.musica.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.velverix.skibidi.rusian.musica.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, localIntentFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.velverix.skibidi.rusian.musica.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.velverix.skibidi.rusian.musica.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, localIntentFilter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.velverix.skibidi.rusian.musica.Audio476728.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.velverix.skibidi.rusian.musica.Audio476728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.velverix.skibidi.rusian.musica.Audio476728.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.velverix.skibidi.rusian.musica.Audio476728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.velverix.skibidi.rusian.musica.Audio476728.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, localIntentFilter);
      }
    }
    if (cacheReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.LOADED");
      localIntentFilter.addAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.DOWNLOADING");
      localIntentFilter.addAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.DOWNLOADED");
      localIntentFilter.addAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.DELETED");
      localIntentFilter.addAction("com.velverix.skibidi.rusian.musica.AudioCache.broadcast.STATUS_CHANGE");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, localIntentFilter);
    }
    refreshPlaybackUi();
  }
  
  @Override
  protected void onStop()
  {
    // Mirrors onStart: saves an expandable playlist unless the manager is busy, cancels the cache
    // sync, unbinds both services, unregisters the receivers and drops the title and seek bar
    // views so they are looked up afresh. Receiver fields are nulled so the next onStart registers
    // new ones.
    super.onStop();
    if ((playlistExpandable) && (!Audio476728_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistToService();
    }
    if (pollTask != null)
    {
      pollTask.cancel(true);
      pollTask = null;
    }
    // bindRequested also covers a bind whose connection has not arrived yet, which still needs
    // unbinding.
    if ((serviceBound) || (bindRequested))
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    unbindService(cacheConnection);
    cacheService = null;
    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if (cacheReceiver != null)
    {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    titleView = null;
    seekBar = null;
    hideRefreshProgress();
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
  {
    // A swatch color of -1 means none; the controls bar background changes only for a real color.
    // The title color goes to applyThemeColors, where -1 again falls back to the theme.
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(swatchTitleColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!"com.velverix.skibidi.rusian.musica.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.velverix.skibidi.rusian.musica.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Handles the manager's broadcasts. For a loaded or expanded playlist the saved repeat and
   * shuffle modes are applied, the service's selection is carried over, the list is refilled, and
   * the service gets the new playlist when it had none or held the old one.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      boolean updateService = true;
      if ("com.velverix.skibidi.rusian.musica.Audio476728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // updateService is decided before playlist is replaced, so it compares the service's list
        // with the old activity playlist: it stays true when the service has no playlist or holds
        // one matching the old playlist, and is false with no service.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode localRepeatMode = getSavedRepeatMode();
        Playlist.PlaybackOrder localPlaybackOrder = getSavedShuffleMode();
        Playlist localPlaylist = Audio476728_PlaylistManager.getLoadedPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.playbackOrder = localPlaybackOrder;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIcons();
          // Only the loaded case sends the playlist back to be saved here; the expand request
          // already set SAVE_AFTER_EXPANDING.
          savePlaylistToService();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.velverix.skibidi.rusian.musica.Audio476728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // PLAYLIST_NOT_LOADED falls back to expanding from the resource arrays.
        startPlaylistExpand();
        return;
      }
      if ("com.velverix.skibidi.rusian.musica.Audio476728.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode localRepeatMode = getSavedRepeatMode();
        Playlist.PlaybackOrder localPlaybackOrder = getSavedShuffleMode();
        Playlist localPlaylist = Audio476728_PlaylistManager.getLoadedPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.playbackOrder = localPlaybackOrder;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIcons();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The refresh progress ends with the expansion whether or not a playlist arrived.
        hideRefreshProgress();
        return;
      }
      // PLAYLIST_SAVED is ignored. For ERROR only ERROR_EXPANDING has an effect, ending the
      // refresh progress; saving and loading errors do nothing here.
      if ((!"com.velverix.skibidi.rusian.musica.Audio476728.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.velverix.skibidi.rusian.musica.Audio476728.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = paramIntent.getStringExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            hideRefreshProgress();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  /**
   * Any cache broadcast (loaded, downloading, downloaded, deleted, status change) restarts the
   * sync task, which also redraws the rows.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) { startCacheSync(); }
  }
  
  /**
   * Reacts to player broadcasts only while the service plays this activity's playlist; broadcasts
   * for other playlists are dropped.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.velverix.skibidi.rusian.musica.broadcast.STATE_CHANGED".equals(action))
      {
        String state = paramIntent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.STATE");
        paramIntent.getIntExtra("com.velverix.skibidi.rusian.musica.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the pause button at once and resets the time before any position exists.
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        case Stopped: 
          resetSeekBar();
          updatePlayPauseButtons(false);
          stopBlinking();
          // The title is blanked on stop unless it already reads no_track.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          // Playing needs a full redraw to pick up the new duration and start the progress ticker.
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default: 
          break;
        }
        // Rows are redrawn after every state change so they reflect the new player state.
        RecyclerView.Adapter localAdapter = playlistView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.velverix.skibidi.rusian.musica.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = paramIntent.getIntExtra("com.velverix.skibidi.rusian.musica.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.velverix.skibidi.rusian.musica.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = paramIntent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          // Text arriving while the service is stopped blanks a shown title; empty or missing text
          // becomes no_track.
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // TRACK_CHANGED needs no action here; ERROR shows its message in the title line when one is
      // present.
      if ((!"com.velverix.skibidi.rusian.musica.broadcast.TRACK_CHANGED".equals(action)) && ("com.velverix.skibidi.rusian.musica.broadcast.ERROR".equals(action)))
      {
        String message = paramIntent.getStringExtra("com.velverix.skibidi.rusian.musica.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }
  
  // Brings the cache state of every playlist entry in line with the files on disk and the player state
  final class TrackCacheSyncTask
    extends AsyncTask
  {
    /**
     * Set by startCacheSync before execute; every read of playlist and services goes through this
     * reference.
     */
    Audio476728 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Runs off the main thread and compares each playlist row's cache record with the disk and
      // with the player. With a service, rows still marked playing or streaming that are no longer
      // current become STOPPED, QUEUED rows are queued again when auto-resume is on, and the
      // current row takes STREAMING, PLAYING or PAUSED from the service. Without a service only
      // the file checks run. The loop ends early on cancel, and the result says whether anything
      // changed.
      Playlist localPlaylist = activity.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (activity.cacheService != null))
      {
        boolean canRead = CachePreferences.isCacheEnabled();
        boolean canDownload = CachePreferences.isAutoResumeEnabled();
        if (activity.audioService != null)
        {
          boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.get(i);
            if (item != null)
            {
              String url = item.uri;
              boolean isCurrent = item.isSameTrack(currentItem);
              if (activity.cacheService.isItemCached(url))
              {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.isCached)
                {
                  // A record marked cached loses that flag when caching is off or its file is
                  // gone, for example after the file at fileName was deleted.
                  if (!((canRead) && (activity.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    activity.cacheService.setItemSaved(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A finished download not yet flagged is flagged when its file is readable,
                  // otherwise reset to NONE.
                  if ((canRead) && (activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setItemSaved(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if ((canDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  // Only queued rows that are cacheable and not live are queued again.
                  if ((item.isCacheable()) && (!item.type.isLive())) {
                    activity.cacheService.queueDownload(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrent)))
                {
                  // A row keeps PLAYING or STREAMING only while it is the service's current track
                  // of this playlist.
                  activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if ((isCurrentPlaylist) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // Other service states, such as stopped or preparing, leave the current row's
                  // record unchanged.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemStatus(url, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.get(i);
            if (item != null)
            {
              String url = item.uri;
              if (activity.cacheService.isItemCached(url))
              {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.isCached)
                {
                  if ((canRead) && (activity.isCachedFileAvailable(cacheItem.fileName))) {
                    continue;
                  }
                  activity.cacheService.setItemSaved(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((canRead) && (activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setItemSaved(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // Boxed so onPostExecute can read it back from the untyped result.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean localBoolean = (Boolean)result;
      // Redraws the rows only when the run finished uncancelled, changed something and the list
      // view still exists.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (activity.playlistView != null))
      {
        RecyclerView.Adapter localAdapter = activity.playlistView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
