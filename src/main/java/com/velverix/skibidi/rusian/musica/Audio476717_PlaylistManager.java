/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome with a local broadcast. A static current playlist carries data between
 * requests: a load stores it, an expand reads it and replaces it with the expanded copy, and a
 * save writes it to a file. Cancel requests are handled on the main thread in onStartCommand,
 * which marks the running loader or expander as cancelled; the worker checks those marks after
 * loading or expanding. Every status change goes to a volatile field and is also committed to
 * shared preferences, so the static query helpers can read it from any context.
 */
package com.velverix.skibidi.rusian.musica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in 
 * a service on a separate handler thread.
 */
public class Audio476717_PlaylistManager extends IntentService {

    /** Parameters */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.velverix.skibidi.rusian.musica.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.velverix.skibidi.rusian.musica.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velverix.skibidi.rusian.musica.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velverix.skibidi.rusian.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velverix.skibidi.rusian.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after an expand also needs a filename, read from EXTRA_PLAYLIST_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velverix.skibidi.rusian.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Status */
    private static final String EXTRA_STATUS = "com.velverix.skibidi.rusian.musica.PlaylistManager.extra.STATUS";
    /** Broadcast actions */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Every error broadcast uses this one action; receivers tell the failed stage apart by the
     * EXTRA_STATUS value.
     */
    private static final String BROADCAST_PLAYLIST_ERROR = "com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.broadcast.ERROR";
    /** Actions */
    private static final String PLAYLIST_LOAD = "com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_EXPAND = "com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_SAVE = "com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.action.SAVE";
    /**
     * The cancel action is acted on in onStartCommand; onHandleIntent has no branch for it, so
     * once queued it does nothing.
     */
    private static final String PLAYLIST_CANCEL = "com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager.action.CANCEL";

    /** Playlist shared between requests. */
    private static Playlist currentPlaylist;

    /** Used to cancel loading or saving. */
    private volatile Playlist.PlaylistLoader loader;
    /** Used to cancel expansion. */
    private volatile Playlist.PlaylistExpander expander;

    /** Force stop.
     * @see #onStartCommand(Intent, int, int) */
    private volatile boolean cancelled;

    // utility handler for broadcasting 
    private LocalBroadcastManager localBroadcastManager;

    /** Status of currently executing (or last executed) action. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio476717_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio476717_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is, whereas a load intent
     * without this extra gets the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String playlistFilename) {
        Intent intent = new Intent(PLAYLIST_LOAD, null, 
        		ctx, Audio476717_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    private Playlist loadPlaylist(String filename, long maxAge /*milliseconds*/) {
    	// The loader is kept in a field so onStartCommand and onDestroy can cancel it from the
    	// main thread.
    	loader = new Playlist.PlaylistLoader(); // create a loader
    	if (loader == null) { // failed to allocate
    		return null;
    	}
    	Playlist p;
    	try { // opening the IO stream
        	// The time is taken before opening, so the age is measured from the start of the
        	// request.
        	long dateCreated = System.currentTimeMillis();
        	loader.open(this, filename);
        	// If open was cancelled or failed without an exception, this falls through to return
        	// null and leaves the status the caller set.
        	if (!loader.isCancelled() && !loader.isFailed()) {
        		long age = dateCreated - loader.lastModified;
        		// The && binds tighter than ||. With a maxAge of 86,400,000 and a file last
        		// modified two hours ago, the age is 7,200,000, so the file is read. A
        		// lastModified in the future gives a negative age and is treated as stale.
        		if (maxAge <= 0 || age >= 0 && age <= maxAge) {
	        		p = loader.read(this);
	        		setStatus(PlaylistStatus.FRESH);
	        		AudioService.onPlaylistLoaded(p);
		            return p;
        		} else { // stale
        			setStatus(PlaylistStatus.STALE);
        			return null;
        		}
        	}
		} catch (FileNotFoundException _ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException _ex) {
			_ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return null;
    }

    /**
     * Reads the value that setStatus commits, so the answer reflects the last recorded status even
     * when no request is running. Enum valueOf throws if the stored name matches no PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
    	SharedPreferences prefs = ctx.getSharedPreferences("com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager", Context.MODE_PRIVATE);
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	if (prefs != null && prefs.contains("STATUS"))
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return status;
    }

    /**
     * The broadcast and action constants start with this prefix; the extra keys do not, because
     * they lack the Audio476717 part.
     */
    public static String getActionPrefix() { 
    	return "com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager."; 
    }
    
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read here, so each caller sets the error status before calling this
        // method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    } // broadcastError
    
    private void savePlaylist(Playlist p, String playlistFilename) {
    	// A null or empty filename is rejected before a loader is made, and this is reported as a
    	// save error.
    	if (p == null || playlistFilename == null || "".equals(playlistFilename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(playlistFilename, null);
    		return;
    	}
    	// SAVING is set before the loader is replaced, so onDestroy sees a save in progress and
    	// does not cancel it.
    	setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) { // failed to allocate
        	return; 
        }
        try {
			loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
			localBroadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException _ex) {
        	_ex.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(playlistFilename, null);
        }
    }
    
    @Override
    public void onCreate() {
	    super.onCreate();
	    // Every broadcast is sent through this manager, so it must exist before any intent is
	    // handled.
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // a PLAYLIST_CANCEL intent is handled here, before it is queued for onHandleIntent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while the worker is busy. A cancel queued behind the
		// running request would arrive too late, so the flags are set here directly. The intent is
		// still passed to super, which queues it.
		if (intent != null) {
			String action = intent.getAction();
			if (PLAYLIST_CANCEL.equals(action)) {
				// force shutdown
				cancelled = true;
				// interrupt the running work
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		} // if
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand

	@Override
	public void onDestroy() {
		// interrupt the loader, unless there's a save in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}


	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) 
    		return;
    	final String action = intent.getAction();
        if (PLAYLIST_LOAD.equals(action)) { // <==========
	    	setStatus(PlaylistStatus.LOADING);
	    	String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
	    	// The default is 24 hours, that is 86,400,000 milliseconds.
	    	long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
	    	if (playlistFilename == null || "".equals(playlistFilename)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(playlistFilename, null);
	    		return;
	    	}
	    	Playlist p = loadPlaylist(playlistFilename, maxAge);
			// A cancellation is reported even if the file was read; the playlist is then neither
			// stored as current nor broadcast.
			if (cancelled
					|| loader != null && loader.isCancelled()
					|| this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
	    	if (p != null) {
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // The playlist is stored before the broadcast, so receivers that call
	            // getCurrentPlaylist get the new one.
	            setCurrentPlaylist(p);
	            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
	            localBroadcastManager.sendBroadcast(broadcastIntent);
	        } else { // not loaded
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // The status tells why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
	            // still LOADING when open failed without an exception.
	            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
	            localBroadcastManager.sendBroadcast(broadcastIntent);
	        } // if
    	} // load playlist <==========
        else if (PLAYLIST_EXPAND.equals(action)) { // <==========
	    	setStatus(PlaylistStatus.EXPANDING);
            // Expanding works on the playlist that an earlier load or expand left in the static
            // field.
            Playlist p = getCurrentPlaylist();
	    	if (p == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
	    	}
            // The id is captured up front so the error broadcasts below can name the playlist.
            final String playlistId = p.id;
	    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
	    	// A null filename passes this test, but savePlaylist then rejects it with
	    	// ERROR_SAVING.
	    	boolean saveAfterExpanding = !"".equals(playlistFilename) 
	    			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    	Playlist expandedPlaylist = null;
	    	if (cancelled) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, p.id);
	    		return;
	    	} else {
		    	Resources res = getResources();
		    	if (res != null) {
		        	// The expander is stored in a field so a cancel can reach it while addTracks
		        	// and build run.
		        	expander = new Playlist.PlaylistExpander(p.id, p.name);
		        	if (expander != null) {
			        	final String[] files = res.getStringArray(filesResId);
			        	final String[] titles = res.getStringArray(titlesResId);
			        	final String[] descriptions = res.getStringArray(descriptionsResId);
			        	final String[] trackTypes = res.getStringArray(trackTypesResId);
			        	Playlist.PlaylistExpander builder = expander;
			        	// The copied metadata lets the expanded playlist keep the name,
			        	// description, tag and repeat setting of the one it replaces.
			        	builder.name = p.name;
			        	builder.description = p.description;
			        	builder.tag = p.tag;
			        	builder.repeatAll = p.repeatAll;
			        	expandedPlaylist = builder
			        			.addTracks(files, titles, descriptions, trackTypes)
			        			.build();
		        	}
		    	}
	    	}
	    	// This is checked after build, so a cancelled expansion leaves the current playlist
	    	// unchanged.
	    	if (expander != null && expander.isCancelled()) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
	    		return;
	    	}
	    	// broadcast the results of the expansion
	    	if (expandedPlaylist != null) {
	    		setStatus(PlaylistStatus.EXPANDED);
	    		AudioService.onPlaylistExpanded(expandedPlaylist);
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // As with loading, the current playlist is replaced before receivers are told.
	            setCurrentPlaylist(expandedPlaylist);
	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	            localBroadcastManager.sendBroadcast(broadcastIntent);
	            // The status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING,
	            // after the expanded broadcast has already gone out.
	            if (saveAfterExpanding) {
	            	// note: saving is still performed on this thread!
		            savePlaylist(expandedPlaylist, playlistFilename);
	            } // if
	        } else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
	    		return;
	        } // if
        } // if
    	else if (PLAYLIST_SAVE.equals(action)) {
	    	// A save with no current playlist ends in ERROR_SAVING through savePlaylist.
	    	setStatus(PlaylistStatus.SAVING);
	    	// save currentPlaylist as specified filename
        	Playlist p = getCurrentPlaylist();
	    	String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
	    	savePlaylist(p, playlistFilename);
	    } // if
    }

    
	static Playlist getCurrentPlaylist() {
		// The playlist is held in a static field, so it outlives a single service instance within
		// the process.
		Playlist p = currentPlaylist; // don't sync for now unless needed
		return p;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p; // don't sync for now unless needed
	}

	static boolean isExpanding(ContextWrapper ctx) {
		// Since this reads the committed preference, the result does not depend on whether the
		// service is running.
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/** Returns true if playlist is being loaded or expanded. */
	static boolean isLoading(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	// EXPANDING counts as loading here and as saving in isSaving.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Returns true if playlist is being saved or expanded. */
	static boolean isSaving(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Sets status of currently executing (or last executed) action. */
	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory field is updated first for broadcastError and onDestroy. commit then
		// writes the preference synchronously, so getStatus sees the new value once this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.velverix.skibidi.rusian.musica.Audio476717.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) 
			return;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) 
			return;
		prefsEditor.putString("STATUS", newStatus.name());
		prefsEditor.commit();
	} // setStatus

}
