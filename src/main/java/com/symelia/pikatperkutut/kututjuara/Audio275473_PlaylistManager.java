/*
 * Runs playlist jobs on an IntentService worker thread: it loads a stored playlist, expands it
 * from string-array resources, and saves it, announcing results by broadcast. onHandleIntent takes
 * LOAD, EXPAND and SAVE intents one at a time. onStartCommand catches CANCEL on the main thread,
 * so it can flag the loader or builder that is running at that moment. The playlist from a load or
 * expansion goes into a static field that outlives the service. updateStatus writes each state to
 * a volatile field and to shared preferences, so the static helpers can query progress from any
 * ContextWrapper.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275473_PlaylistManager extends IntentService {
	/**
	 * Serves as the shared preferences file name and as the prefix of every broadcast action this
	 * service sends.
	 */
	private static final String EB_NAME  = "com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager";
	
	public static final String ACTION_CANCEL = "com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD   = "com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE   = "com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.action.SAVE";
	
	private static final String EXTRA            = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME            = EXTRA + "FILENAME";
	public static final String EXTRA_FILES_RES_ID        = EXTRA + "FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID         = EXTRA + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS              = EXTRA + "STATUS";
	public static final String EXTRA_TITLES_RES_ID       = EXTRA + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA + "TRACK_TYPES_RES_ID";
	
	/**
	 * Set only in onStartCommand and never reset here, so later LOAD or EXPAND requests handled by
	 * the same instance see it as true.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds the last value passed to updateStatus; broadcastError and broadcastNotLoaded copy its
	 * name into EXTRA_STATUS, so the status must be updated before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in a field so that onStartCommand and onDestroy, on the main thread, can mark it
	 * cancelled while the worker thread is using it; savePlaylist reuses this field for the
	 * writer.
	 */
	private volatile Playlist.PlaylistLoader loadTask = null;
	private volatile Playlist.PlaylistBuilder expandTask = null;
	
	public Audio275473_PlaylistManager() {
		super("Audio275473_PlaylistManager");
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = cw.getSharedPreferences(EB_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
        return status;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading here and in isSaving, so during an expansion both helpers return
	 * true.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns null unless the open succeeds and the file is young enough; a cancelled or failed
	 * open returns null without changing the status. With the default limit of 86,400,000 ms, a
	 * file stamped 25 hours before startTime has an age of 90,000,000 ms and is marked STALE
	 * without being read. A timestamp later than startTime gives a negative age, which is also
	 * STALE, and a limit of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				long startTime = System.currentTimeMillis();
				loadTask.open(this, filename);
				if (!loadTask.isCancelled() && !loadTask.isFailed()) {
					long ageMillisecs = startTime - loadTask.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loadTask.read(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true and is cleared only after the success broadcast is sent. A null playlist,
		// a null or empty filename, or an IOException therefore all end in ERROR_SAVING and an
		// error broadcast carrying the filename, which may be null.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.write(this, filename);
		    		updateStatus(PlaylistStatus.SAVED);
	            	Intent i = new Intent();
	            	if (i != null) {
	            		i.setAction(EB_NAME + ".broadcast.PLAYLIST_SAVED");
	            		i.addCategory(Intent.CATEGORY_DEFAULT);
	            		i.putExtra(EXTRA_FILENAME, filename);
	            		sendBroadcast(i);
	            		error = false;
	            	}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
    		updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so any readStatus call made after this returns sees the new
		// value, including calls from other components.
		SharedPreferences prefs = getSharedPreferences(EB_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
    	Intent i = new Intent();
    	if (i != null) {
    		i.setAction(EB_NAME + ".broadcast.ERROR");
    		i.addCategory(Intent.CATEGORY_DEFAULT);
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
	private void broadcastLoaded(String filename) {
		Intent i = new Intent();
		if (i != null) {
			i.setAction(EB_NAME + ".broadcast.PLAYLIST_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(i);
		}
	}
	private void broadcastNotLoaded(String filename) {
		Intent i = new Intent();
		if (i != null) {
			i.setAction(EB_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_STATUS, status.name());
			i.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(i);
		}
	}
	private void broadcastExpanded(String playlistId) {
		Intent i = new Intent();
		if (i != null) {
			i.setAction(EB_NAME + ".broadcast.PLAYLIST_EXPANDED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			sendBroadcast(i);
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day in milliseconds (24·60·60·1000 = 86,400,000), which fits
				// in int arithmetic before widening to long.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that was read
					// successfully is still dropped if a CANCEL arrived meanwhile.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							currentPlaylist = playlist;
							broadcastLoaded(filename);
						}
					} else {
						// Reached after STALE, NOT_FOUND or ERROR_LOADING, or after a cancelled or
						// failed open that left the status at LOADING.
						broadcastNotLoaded(filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				
				Playlist current = currentPlaylist;
				String playlistId = null;
				if (current != null) {
					playlistId = current.id; // in case of error
					// A missing extra defaults to resource id 0, and Resources.getStringArray
					// throws Resources.NotFoundException for an id that does not exist, so callers
					// need to supply all four arrays.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so saving can still be
					// requested; savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Captured once so that the early report here and the final branch choice
					// below both use the same value, even if CANCEL sets the flag in between.
					final boolean cancelledBefore = cancelled;
					if (cancelledBefore) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							// The new builder takes the id and name of the current playlist, and
							// the lines below copy its other metadata, so the expanded playlist
							// keeps that identity but gets tracks from the resource arrays.
							expandTask = new Playlist.PlaylistBuilder(current.id, current.name);
							if (expandTask != null) {
								String[] fileArray = res.getStringArray(fileResId);
								String[] titleArray = res.getStringArray(titleResId);
								String[] descriptionArray = res.getStringArray(descriptionResId);
								String[] trackTypeArray = res.getStringArray(trackTypeResId);
								Playlist.PlaylistBuilder builder = expandTask;
								builder.description = current.description;
								builder.author = current.author;
								builder.category = current.category;
								builder.icon = current.icon;
								playlist = builder.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
							}
						}
					} else {
						playlist = null;
					}
					if (cancelledBefore) {
						// A request cancelled before it started has reported its outcome above.
					} else if (expandTask != null && expandTask.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							currentPlaylist = playlist;
							broadcastExpanded(playlist.id);
						}
						// The save runs after the expansion broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded or expanded, currentPlaylist is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing, this action is handled by onStartCommand() below
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here, because onHandleIntent() only receives the CANCEL intent
		// after the running task has finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread while onHandleIntent may be busy. Setting the flag and
			// the task states lets the running job notice cancellation, and stopSelf then asks the
			// system to stop the service.
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		// Cancel loadTask if it is running, except if saving a file.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
		}
		// Cancel expandTask if it is running.
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Static, so it outlives any single service instance; LOAD, EXPAND and setCurrentPlaylist
	 * replace it, and getCurrentPlaylist exposes it to other classes in the package.
	 */
	private static Playlist currentPlaylist = null;
}
