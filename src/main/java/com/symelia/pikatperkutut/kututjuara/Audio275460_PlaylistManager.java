package com.symelia.pikatperkutut.kututjuara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each intent runs in turn on one worker thread. The status is also stored in shared preferences,
 * so other components can read it through getStatus without binding.
 */
public class Audio275460_PlaylistManager extends IntentService {
	// Actions the service handles
	private static final String ACTION_LOAD_PLAYLIST = 
			"com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = 
			"com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = 
			"com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = 
			"com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.action.CANCEL";
	// Broadcasts the service sends back
	public static final String ACTION_PLAYLIST_LOADED = 
			"com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = 
			"com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = 
			"com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = 
			"com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = 
			"com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.broadcast.ERROR";
	// Extra items the service reads and sends
	public static final String EXTRA_PARAM_FILENAME =
			"com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM_FILES_RES_ID =
			"com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID =
			"com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
			"com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
			"com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
			"com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PARAM_STATUS =
			"com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PARAM_PLAYLIST_ID =
			"com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
			"com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Preference items
	private static final String PREF_BASE = "com.symelia.pikatperkutut.kututjuara.Audio275460";
	private static final String PREF_ITEM_PLAYLIST_MANAGER_STATUS = PREF_BASE + ".PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives this instance, because IntentService stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so it affects every later intent this instance
	 * handles.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Broadcasts report this in-memory copy. Other components read the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio275460_PlaylistManager() {
		// Name used for the worker thread
		super("Audio275460_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// We're being asked to attempt loading a playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 
						86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of these counts as cancelled. A playlist that was read is discarded, and
					// currentPlaylist keeps its old value.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Set up an intent, to be used later to send back success command
								final Intent intentPlaylistLoaded = new Intent();
								// Set the action, category, and extra data for this intent
								intentPlaylistLoaded.setAction(ACTION_PLAYLIST_LOADED);
								intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist see the new playlist. The status stays FRESH
								// as loadPlaylist left it.
								currentPlaylist = playlist;
								intentPlaylistLoaded.putExtra(
										EXTRA_PARAM_FILENAME, filename);
								// Send the intent, have any interested receivers respond to it
								sendBroadcast(intentPlaylistLoaded);
							}
						} else {
							// Set up an intent, to be used later to send back a failure command
							final Intent intentPlaylistNotLoaded = new Intent();
							// Set the action, category, and extra data for this intent
							intentPlaylistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
							intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers learn why nothing was loaded from the status loadPlaylist
							// left, such as STALE or NOT_FOUND.
							intentPlaylistNotLoaded.putExtra(EXTRA_PARAM_STATUS,
									status.name());
							intentPlaylistNotLoaded.putExtra(EXTRA_PARAM_FILENAME, filename);
							// Send the intent, have any interested receivers respond to it
							sendBroadcast(intentPlaylistNotLoaded);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// We're being asked to expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Only the in-memory playlist can be expanded. With none, the error broadcast
				// carries neither filename nor id.
				final Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand != null) {
					// Kept aside so every error broadcast below can still name the playlist.
					final String parentPlaylistId = playlistToExpand.id;
					// All four ids must be supplied. A missing one defaults to 0, which
					// getStringArray cannot resolve, so it throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = 
							(!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					final boolean cancelledBefore = cancelled;
					if (cancelledBefore) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Built under the parent's id and title, so the expanded playlist
							// takes its place under the same id.
							playlistExpander = new Playlist.PlaylistBuilder(
									playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null) {
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] urls = resources.getStringArray(filesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypeNames = 
										resources.getStringArray(trackTypesResId);
								// First copy the values from the previous playlist
								playlistExpander.timestamp = playlistToExpand.timestamp;
								playlistExpander.iconName = playlistToExpand.iconName;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.type = playlistToExpand.type;
								// Then set the entries from the resources
								expandedPlaylist = playlistExpander
										.addTracks(urls, titles, descriptions, trackTypeNames)
										.build();
							}
						}
					}
					// Checked before the result, so a cancel from onStartCommand or onDestroy wins
					// even if build returned a playlist.
					if (cancelledBefore) {
						// A request cancelled before it started has reported its outcome above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Set up an intent, to be used later to send back success command
							final Intent intentPlaylistExpanded = new Intent();
							// Set the action, category, and extra data for this intent
							intentPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
							intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							intentPlaylistExpanded.putExtra(
									EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
							// Send the intent, have any interested receivers respond to it
							sendBroadcast(intentPlaylistExpanded);
						}
						// The save sends its own SAVED or ERROR broadcast after EXPANDED, and the
						// stored status ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist,  filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// We're being asked to save the current playlist
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless a stored playlist opens and is fresh. The status is left as FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the loader finished or failed on open.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before open, so the time spent opening does not add to the age.
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// Nothing to read
				} else {
					// A stored playlist exists, but it may be too old
					final long age = now - playlistLoader.timestamp;
					// A maxAge of zero or less disables the check. With the default of 86400000 ms
					// (24 × 60 × 60 × 1000), a playlist written 25 hours ago is stale. A timestamp
					// in the future gives a negative age, which also counts as stale.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						// The loaded playlist is current
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// The loaded playlist is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the stored value, so it works from any component even after the service has stopped.
	 * valueOf throws IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is stored in shared preferences
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREF_ITEM_PLAYLIST_MANAGER_STATUS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			final String name = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING without writing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces any earlier loader, so cancel and onDestroy act on the writer from here
		// on.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Finally, set up an intent, to be used later to send back success command
			final Intent intentPlaylistSaved = new Intent();
			// Set the action, category, and extra data for this intent
			intentPlaylistSaved.setAction(ACTION_PLAYLIST_SAVED);
			intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			intentPlaylistSaved.putExtra(EXTRA_PARAM_FILENAME, filename);
			// Send the intent, have any interested receivers respond to it
			sendBroadcast(intentPlaylistSaved);
			// Skips the error report below, which runs only after an IOException.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a getStatus call elsewhere sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is stored in shared preferences
		final SharedPreferences prefs = getSharedPreferences(
				PREF_ITEM_PLAYLIST_MANAGER_STATUS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String parentPlaylistId) {
		// Set up an intent to report the error
		final Intent intentError = new Intent();
		// Set the action, category, and extra data for this intent
		intentError.setAction(ACTION_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so callers must call setStatus before this.
		intentError.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
			intentError.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (parentPlaylistId != null) {
			intentError.putExtra(EXTRA_PARAM_PLAYLIST_ID, parentPlaylistId);
		}
		// Send the intent, have any interested receivers respond to it
		sendBroadcast(intentError);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING)) ? true : false;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING)) ? true : false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Loading and expanding are cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so the flags reach a
			// worker already busy with an earlier intent. The queued CANCEL intent itself does
			// nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any running load or expansion and stop the service
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() with no start id ends the service even if intents are still queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
