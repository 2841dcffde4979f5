/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by intent action. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so the static is* helpers can check progress from any context. Loaded or
 * expanded playlists go into the static currentPlaylist, which later EXPAND and SAVE requests
 * read. Results go out as local broadcasts, while a CANCEL intent is handled on the main thread in
 * onStartCommand.
 */
package com.velverix.skibidi.rusian.musica;

import static com.velverix.skibidi.rusian.musica.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476724_PlaylistManager extends IntentService {

	/**
	 * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can flag the
	 * work in progress on the worker thread; volatile makes those cross-thread writes visible.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives one service instance; it is assigned before the LOADED and EXPANDED
	 * broadcasts so receivers calling getCurrentPlaylist see the new playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a CANCEL intent and never cleared, so later LOAD and EXPAND intents handled by the
	 * same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast copy this field
	 * into their STATUS extra.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audio476724_PlaylistManager() {
		super("Audio476724_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is read however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		final Intent intent = new Intent("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.action.LOAD", null, context,
																 Audio476724_PlaylistManager.class);
		intent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.MAX_AGE_MILLISECS",
		                0L);
		return intent;
	}

	/**
	 * Returns null unless the file opened, was not cancelled or failed, and is fresh enough. Age
	 * is the current time minus the file's last-modified time: with maxAgeMillis 86400000, a file
	 * written two hours earlier (age 7200000) is read and marked FRESH. A file written two days
	 * earlier, or one with a future timestamp (negative age), is left unread as STALE. A
	 * maxAgeMillis of zero or less accepts any age.
	 */
	private Playlist loadPlaylist(final String filenameOfPlaylist, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				final long  nowMillis = System.currentTimeMillis();
				loader.open(this, filenameOfPlaylist);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long fileAgeMillis = (nowMillis - loader.lastModified);
					if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
						playlist = loader.read(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(STALE);
					}
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted value rather than the field, so no service instance is needed; it
	 * returns UNKNOWN when no STATUS entry exists, and a stored string must be a PlaylistStatus
	 * constant name for valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * error stays true unless save returns normally, so a null playlist, a null or empty filename,
	 * or an IOException each end in ERROR_SAVING and an error broadcast naming the file.
	 */
	private void savePlaylist(final Playlist playlist, final String fileToSaveAs) {
		boolean error = true;
		if (playlist != null && fileToSaveAs != null && !"".equals(fileToSaveAs)) {
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileToSaveAs);
					error = false;
					setStatus(SAVED);

					final Intent intent = new Intent();
					intent.setAction("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME", fileToSaveAs);
					broadcastManager.sendBroadcast(intent);

				} catch (final IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		if (error) {
			setStatus(ERROR_SAVING);
			broadcastError(fileToSaveAs, null);
		}
	}

	/**
	 * Writes through with commit, which stores the value before returning, so a readStatus call
	 * made afterwards sees the new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences preferences = getSharedPreferences("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra takes the current field value, so callers set the error status first;
	 * FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(final String fileOperatingOn, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.STATUS", status.name());
		if (fileOperatingOn != null) {
			intent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME", fileOperatingOn);
		}
		if (playlistID != null) {
			intent.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they reflect the last value written by any
	 * instance, including an earlier one.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless saving, mark a running loader as cancelled instead of stopping its thread.
		if (status != SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Ask a running expander to cancel instead of stopping its thread.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final Resources res = this.getResources();
			Playlist playlist = null;

			if ("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(LOADING);
				final String fileToLoadFrom = intent.getStringExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME");
				// Callers that omit this extra get a one-day limit (86400000 ms).
				final long maxAgeMillis = intent.getLongExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.MAX_AGE_MILLISECS",
				                                              86400000L);
				if (fileToLoadFrom == null || "".equals(fileToLoadFrom)) {
					setStatus(ERROR_LOADING);
					broadcastError(fileToLoadFrom, null);
				} else {
					playlist = loadPlaylist(fileToLoadFrom, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read just before a
					// CANCEL arrived is discarded; an expander cancelled during an earlier EXPAND
					// in this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(fileToLoadFrom, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME", fileToLoadFrom);
							broadcast.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel; STATUS carries
						// what it left behind, such as STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader reported failure.
						final Intent broadcast = new Intent();
						broadcast.setAction("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME", fileToLoadFrom);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(EXPANDING);
				// All four array resource ids are expected; each array is fetched with
				// getStringArray and passed to addTracks in this order.
				final int filesResId = intent.getIntExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.TITLES_RES_ID",
				                                           0);
				final int descriptionsResId = intent.getIntExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				                                                 0);
				final int trackTypesResId = intent.getIntExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				                                               0);
				final Playlist playlistToExpand = currentPlaylist;
				playlist = null;
				if (playlistToExpand == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistID = playlistToExpand.id;
					final String fileToSaveAs = intent.getStringExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME");
					// True only when the flag is set and the filename is not empty; a missing
					// (null) filename passes this check and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileToSaveAs) && intent.getBooleanExtra(
							"com.velverix.skibidi.rusian.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (res != null) {
						// The expander copies the current playlist's directories, extension and
						// copy strategy and builds a new Playlist with the added tracks; it is
						// kept in a field so CANCEL can reach it.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] types = res.getStringArray(trackTypesResId);
							expander.baseDirectory = playlistToExpand.baseDirectory;
							expander.targetDirectory = playlistToExpand.targetDirectory;
							expander.fileExtension = playlistToExpand.fileExtension;
							expander.copyStrategy = playlistToExpand.copyStrategy;
							playlist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}

					// A cancel during addTracks or build wins over any playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (playlist != null) {
							setStatus(EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							// The save comes after the EXPANDED broadcast, so receivers learn of
							// the expansion even if the save fails and sends its own error.
							if (saveAfterExpanding) {
								savePlaylist(playlist, fileToSaveAs);
							}
						} else {
							setStatus(ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
			} else if ("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(SAVING);
				final Playlist playlistToSave = currentPlaylist;
				final String fileToSaveAs = intent.getStringExtra("com.velverix.skibidi.rusian.musica.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, fileToSaveAs);
			} else if ("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.velverix.skibidi.rusian.musica.Audio476724.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
