/*
 * Runs playlist load, expand, save and cancel requests sent to the service as intents, one at a
 * time on the service's worker thread. Each step records its progress in the status field and in
 * shared preferences, so other components can poll it through readStatus and the is-methods.
 * Results go out as broadcasts. The playlist that was loaded or expanded is kept in a static
 * field, which is also the input for later expand and save requests. A cancel request is caught in
 * onStartCommand so it can act on the work already running.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.symelia.pikatperkutut.kututjuara.Playlist.PlaylistBuilder;
import com.symelia.pikatperkutut.kututjuara.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275470_PlaylistManager extends IntentService {

	/**
	 * Actions the intent handler accepts; any other action is ignored.
	 */
	private static final String ACTION_EXPAND = "com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.action.CANCEL";
	
	/**
	 * Preferences file holding the last status name under PREF_STATUS, so it can be read from any
	 * ContextWrapper and not only from the running service instance.
	 */
	private static final String PREF_NAME = "com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Result broadcasts; each carries CATEGORY_DEFAULT, and error broadcasts carry the status name
	 * in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS";

	/**
	 * 86400000 ms is 24 hours, used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; 
	/**
	 * Shared by every service instance and by callers of the static getter and setter; it is
	 * replaced only after a load or expansion succeeds.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
	 * mirrors the last value given to writeStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Kept so the main thread can cancel whichever loader or builder the worker is currently
	 * using.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;

	public Audio275470_PlaylistManager() {
		super("Audio275470_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading as well as saving, because an expansion may end by writing a
	 * file.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * 
	 * @return current in-memory playlist loaded by the service
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the
		// running work at once instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
					
				if (loader != null) {
					loader.state = PlaylistLoader.FileStoreState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The super call queues every intent, cancel included; the queued cancel later does
		// nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					//cancellation of load may be requested in the middle of the loading
					if (cancelled || 
							((loader != null) && loader.isCancelled()) ||		//if current loading was cancelled
						((expander != null) && expander.isCancelled())) {
						// Cancellation takes priority over any playlist that was read.
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// The status here is the one set by loadPlaylist, such as STALE or
						// NOT_FOUND, or still LOADING if the loader reported failure.
						if (playlist == null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
						else {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				}
				else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			}
			else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist inputPlaylist = currentPlaylist;
				
				if (inputPlaylist != null) {
					Playlist playlist = null;
					String inputPlaylistId = inputPlaylist.id;
					// A missing resource id extra arrives as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean saveExpandedPlaylistInFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
					// Taken once so that both checks below see the same answer even if a cancel
					// arrives in between.
					final boolean cancelledBefore = cancelled;
					if (cancelledBefore) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
					else if (inputPlaylist != null) {
						Resources res = getResources();
						
						if (res != null) {
							// The builder starts from the current playlist's id and name, and its
							// timestamp, category, version and sort order are copied across before
							// the resource tracks are added.
							expander = new PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
							
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.timestamp = inputPlaylist.timestamp;
								
								expander.category = inputPlaylist.category;
								expander.version = inputPlaylist.version;
								expander.sortOrder = inputPlaylist.sortOrder;
								
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The status is written before the broadcast in each branch, because
					// broadcastError sends the current status.
					if (cancelledBefore) {
						// A request cancelled before it started has reported its outcome above.
					} else if ((expander != null) && expander.isCancelled()) {  //expansion of a playlist may be cancelled by client
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
					else if (playlist == null) {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
					else {
						writeStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the input as the current playlist
							// before the optional save, so the save writes what listeners were
							// just told about.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}

						if (saveExpandedPlaylistInFile) {
							savePlaylist(playlist, filename);
						}
					}
				}
				else {
					// With no current playlist there is nothing to expand, and the error names
					// neither a file nor a playlist.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				Playlist inputPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or filename ends as ERROR_SAVING inside savePlaylist.
				savePlaylist(inputPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Used both by save requests and after an expansion. The playlist is wrapped in a new loader,
	 * which is also what onStartCommand and onDestroy would cancel. Only an IOException is caught;
	 * it becomes ERROR_SAVING with the filename in the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		boolean ok = false;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			
			try {
				loader.write(this, filename);
				ok = true;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			
			if (ok) {
				writeStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
			}
		}

		if (!ok) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Opens the file first and reads the tracks only when the file is recent enough, so a stale
	 * playlist is never parsed. It returns null when the file is missing, stale, failed, cancelled
	 * or unreadable, and sets a status that tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with maxAge 86400000, a file stamped 3600000 ms before start gives
					// an elapsed time of 3600000 and is read. A stamp later than start gives a
					// negative value and is treated as STALE. A maxAge of 0 or less turns the
					// check off.
					long elapsed = start - loader.timestamp; 
					
					//don't return obsolete playlists
					if ((maxAge > 0) && ((elapsed < 0) || (elapsed > maxAge))) { 
						writeStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The field and the preference are updated together, so the service and pollers agree.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREF_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name()); 
				// commit writes synchronously, so a status read by another component straight
				// after this call already sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored name back
	 * through valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
		
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
	}

	/**
	 * Sends the status of the most recent writeStatus call, adding the filename and playlist id
	 * only when they are given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_ERROR);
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
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio275470_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	@Override
	public void onDestroy() {
		// A loader in use for saving is not cancelled, so a file being written is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.FileStoreState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
