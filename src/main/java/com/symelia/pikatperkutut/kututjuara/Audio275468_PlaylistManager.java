/*
 * Runs as a queued background service that, one intent at a time on its worker thread, loads a
 * playlist from a file, expands the current playlist from string-array resources, or saves it.
 * Each step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so other components can poll it through readStatus and the is... helpers. The loaded or expanded
 * playlist replaces a static field shared across the package, and the result is broadcast.
 * Failures broadcast BROADCAST_ERROR carrying the status name. A cancel intent is acted on in
 * onStartCommand before it is queued, so it reaches work that is already running.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Reads and writes Playlist objects to storage, and reads/saves the
 * current playlist's status: unknown, saved, saving, loading, ...
 *
 * Broadcast intents are sent when a playlist is saved, loaded or expanded,
 * and when an operation fails or is cancelled.
 */
public class Audio275468_PlaylistManager extends IntentService {

	// extra data in broadcast intents
	public static final String EXTRA_FILENAME = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME";
	/**
	 * The load action reads this as a long and falls back to one day when it is absent; a value of
	 * zero or below turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The four resource-ID extras name string arrays read by the expand action, and each defaults
	 * to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when the filename extra is not the empty string; a save with a missing filename
	 * ends in ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// intent actions, categories
	private static final String ACTION_CANCEL = "com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.action.SAVE";
	/**
	 * Always carries EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when the failing step
	 * had one.
	 */
	public static final String BROADCAST_ERROR = "com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load was not cancelled but produced no playlist; its EXTRA_STATUS tells why, for
	 * example STALE or NOT_FOUND.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// preferences file, and constant for playlist status stored therein
	private static final String PLAYLIST_MANAGER_PREFS = "com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum constant's name.
	 */
	private static final String PREF_STATUS = "STATUS";

	// the current playlist
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so it outlives each service instance; this class sets it only after a successful
	 * load or expansion.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Written by a cancel intent on the main thread and read on the worker thread, hence volatile;
	 * once set it stays true for this instance.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Holds the loader of the latest load or save, so onDestroy and a cancel intent can mark it
	 * CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader fileHandler = null;
	private volatile Playlist.PlaylistBuilder expander = null;

	/*
	 * Call from a service Context to determine whether a playlist is
	 * saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		// These helpers read the persisted status rather than the instance field, so they answer
		// for any component sharing this app's preferences.
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Call from a service Context to determine whether a playlist is
	 * expanding.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Call from a service Context to determine whether a playlist is
	 * loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Status of current playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio275468_PlaylistManager() {
		super("Audio275468_PlaylistManager");
	}

	/*
	 * Update status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// update status in shared preferences (read by other components
		// to get the current status)
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/*
	 * Read current status from shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String stat = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(stat);
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// cancel loading or expanding
		if (status != PlaylistStatus.SAVING && fileHandler != null) {
			if (fileHandler.isRunning() || fileHandler.isPending()) {
				fileHandler.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first, so isLoadingOrExpanding is true while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				// filename to load
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// maximum age of file in milliseconds, older files
				// considered too stale to use
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);        // 1 day
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any one of three signals (the service flag, a loader marked CANCELLED, or a
					// cancelled expander) turns the outcome into CANCELLED_LOADING, even if a
					// playlist was read.
					if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								i.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						} else {
							// The status sent is whatever loadPlaylist last stored, such as STALE
							// for an old file or NOT_FOUND.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// expanding requires the current playlist
				Playlist current = getCurrentPlaylist();
				if (current != null) {
					Playlist playlist = null;
					// current playlist ID for error handling
					String curId = current.id;
					// resource IDs for expander building
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// filename for when/if saving
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Snapshot taken before any work, so the outcome check below can tell an early
					// cancel that was already reported from one that happened during building.
					final boolean cancelledBefore = cancelled;
					if (cancelledBefore) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curId);
					} else {
						Resources res = getResources();
						if (res != null) {
							// The builder is seeded with the current playlist's ID, name and
							// metadata, so the expanded playlist keeps the same identity and gains
							// tracks from the four arrays.
							expander = new Playlist.PlaylistBuilder(current.id, current.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descrsResId);
								String[] types = res.getStringArray(typesResId);
								expander.description = current.description;
								expander.artwork = current.artwork;
								expander.author = current.author;
								expander.genre = current.genre;
								playlist = expander.addTracks(files, titles, descrs, types).build();
							}
						}
					}
					// Checked in order: cancelled before start, cancelled while building, then
					// success or failure.
					if (cancelledBefore) {
						// A request cancelled before it started has reported its outcome above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curId);
					} else {
						if (playlist != null) {
							// EXPANDED is stored before the broadcast; an optional save then moves
							// the status on through SAVING to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(i);
							}
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, curId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// A cancel is handled here on the calling thread, because onHandleIntent would see it
			// only after the queued work had finished.
			if (ACTION_CANCEL.equals(action)) {
				// cancel Audio275468.PlaylistManager
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues every intent, including a cancel, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Loads a Playlist instance from storage.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// Taken before open, so time spent opening the file does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				fileHandler.open(this, filename);
				if (!(fileHandler.isCancelled() || fileHandler.isFailed())) {
					long age = now - fileHandler.timestamp;
					// With maxAge 86400000 and a file written 25 hours ago, age is 90000000, which
					// is more than maxAge, so the status is STALE and null is returned. A
					// timestamp in the future gives a negative age and is stale too.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileHandler.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, since FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/*
	 * Saves a Playlist instance to storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in fileHandler, so onDestroy sees SAVING and leaves the write alone.
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		// One error path covers both invalid input and a failed write.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/*
	 * Broadcasts an error intent carrying the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so each caller stores its final status with setStatus
		// before calling this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}
}
