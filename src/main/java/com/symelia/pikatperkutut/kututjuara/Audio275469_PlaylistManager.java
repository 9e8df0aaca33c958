/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * announces each outcome by broadcast. A LOAD reads a file through a PlaylistLoader, rejects it as
 * stale when it is older than a maximum age, and stores the result in the static current playlist.
 * An EXPAND rebuilds that current playlist with tracks taken from four string-array resources and
 * can go on to save it, while a SAVE writes the current playlist to a named file. Every step
 * records a PlaylistStatus both in a field and in private shared preferences, and the static
 * readStatus, isLoading, isSaving and isExpanding query the stored copy from other components. A
 * CANCEL intent is acted on in onStartCommand on the main thread, so it can mark running tasks
 * cancelled while the worker is still busy.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading and saving playlists asynchronously on a background
 * thread. Broadcasts its status to other components.
 */
public class Audio275469_PlaylistManager extends IntentService {

	/**
	 * Shared with other components in the process through getCurrentPlaylist and
	 * setCurrentPlaylist. LOAD and a successful EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status written by updateStatus; every broadcast that has a STATUS
	 * extra puts its name there.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save. It is volatile because onStartCommand and
	 * onDestroy on the main thread mark it cancelled while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Set by a CANCEL intent. Nothing in this class clears it, so later LOAD and EXPAND requests
	 * on the same instance see it too.
	 */
	private volatile boolean cancelled;

	/**
	 * Opens the file, checks its age against maxAgeMillis and reads it only when it is fresh.
	 * Returns null for stale, missing, failed or cancelled loads, with the reason left in status.
	 * A maxAgeMillis of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The clock is read before open, so the time spent opening does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				loadTask.open(this, filename);
				if (!loadTask.isCancelled() && !loadTask.isFailed()) {
					final long fileAgeMillis = now - loadTask.timestamp;
					// Example: with maxAgeMillis 86400000 (one day), a timestamp 25 hours old
					// gives 90000000, so the file is marked STALE and not read. A timestamp in the
					// future gives a negative age and is treated as stale as well.
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						this.updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loadTask.read(this);
						this.updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This handler comes before the IOException one, of which it is a subclass, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				this.updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist through a new loader, then broadcasts PLAYLIST_SAVED with the filename.
	 * A null playlist, a null or empty filename, or an IOException ends instead in ERROR_SAVING
	 * and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.updateStatus(PlaylistStatus.SAVING);
			// Kept in loadTask; onDestroy does not mark it cancelled while status is SAVING.
			this.loadTask = new Playlist.PlaylistLoader(playlist);
			if (this.loadTask == null) {
				return;
			}
			try {
				this.loadTask.write(this, filename);
				this.updateStatus(PlaylistStatus.SAVED);

				final Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(playlistSavedIntent);

				// Returning here means the error steps after the if block run only on the failure
				// paths.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.updateStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Persists with commit, which writes synchronously, so the stored status is saved before this
	 * returns and before any broadcast that follows.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences prefs = this.getSharedPreferences("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends ERROR with the current status name, so callers must call updateStatus first for
	 * receivers to learn the cause. Filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			errorIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status persisted by updateStatus, or UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here as well as in isLoading.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio275469_PlaylistManager() {
		super("Audio275469_PlaylistManager");
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }
 
    @Override
    public void onDestroy() {
		// A loader is marked cancelled only when no save is in progress, so a write under way is
		// not flagged as cancelled when the service is destroyed.
		if(this.status != PlaylistStatus.SAVING && this.loadTask != null && (this.loadTask.isPending() || this.loadTask.isRunning())) {
			this.loadTask.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
		}
        if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is still inside an earlier request. The intent is still passed on below and
		// reaches onHandleIntent, which does nothing with it.
		if(intent != null && "com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loadTask != null) {
				this.loadTask.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
			}
			if (this.expandTask != null) {
				this.expandTask.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * Handles the LOAD, EXPAND and SAVE requests on the worker thread and broadcasts the result.
     *
     * @param intent the request to process
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
			if ("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.action.LOAD".equals(action)) {
				this.updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME");
				// Without the MAX_AGE extra, files older than 86400000 ms (one day) count as
				// stale.
				final long maxAge = intent.getLongExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so if a CANCEL arrived during the
					// load, a playlist that was read is discarded and CANCELLED_LOADING is
					// reported.
					if(this.cancelled || (this.loadTask != null && this.loadTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
						this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra carries the reason loadPlaylist left in status, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						playlistNotLoadedIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS", this.status.name());
						playlistNotLoadedIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(playlistNotLoadedIntent);
					} else if (playlist != null) {
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers calling getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(playlistLoadedIntent);
					}
				}
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.action.EXPAND".equals(action)) {
				this.updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the static field once, so a concurrent setCurrentPlaylist cannot change
				// which playlist is expanded or whose id is reported.
				final Playlist current = currentPlaylist;
				if (current == null) {
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					final String playlistId = current.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING after the expansion succeeds.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					final boolean cancelledBefore = this.cancelled;
					if (cancelledBefore) {
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.id);
					} else if (current != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// The builder takes the current id and name and, below, its author,
							// timestamps and version, so the rebuilt playlist keeps the current
							// one's identity and metadata.
							this.expandTask = new Playlist.PlaylistBuilder(current.id, current.name);
							if (this.expandTask != null) {
								// All four arrays are read from the resource ids given in the
								// intent.
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(typesResId);
								this.expandTask.author = current.author;
								this.expandTask.updatedAt = current.updatedAt;
								this.expandTask.createdAt = current.createdAt;
								this.expandTask.version = current.version;
								playlist = expandTask.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// A request cancelled before it started has already reported its outcome above.
					if (cancelledBefore) {
						// Nothing more to report.
					} else if (this.expandTask != null && this.expandTask.isCancelled()) {
						// A CANCEL that reached this builder through onStartCommand takes
						// precedence over whatever playlist was built.
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (playlist == null) {
						this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (playlist != null) {
						this.updateStatus(PlaylistStatus.EXPANDED);

						final Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast and before any
						// save, so receivers and savePlaylist both see the expanded one.
						currentPlaylist = playlist;
						playlistExpandedIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.sendBroadcast(playlistExpandedIntent);

						if (saveAfterExpanding) {
							// Runs synchronously on this worker, so PLAYLIST_SAVED or a save ERROR
							// always follows PLAYLIST_EXPANDED.
							this.savePlaylist(playlist, filename);
						}
					}
				}
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again. Setting it here first means a null playlist or
				// filename still passes through SAVING before ERROR_SAVING.
				this.updateStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME"));
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
    }

}
