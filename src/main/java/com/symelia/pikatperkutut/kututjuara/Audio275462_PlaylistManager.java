/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a broadcast intent, and the status is also stored as a string in
 * shared preferences so other components can poll it through the static getStatus helpers. Loading
 * publishes its result in the static currentPlaylist; expanding adds tracks from string-array
 * resources to that playlist and can chain into a save; saving writes currentPlaylist out. A
 * CANCEL intent is handled at once on the main thread, flagging and cancelling whichever loader or
 * builder is active.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * on a separate handler thread.
 */
public class Audio275462_PlaylistManager extends IntentService {
	/**
	 * Name of the shared preferences holding the playlist status
	 */
	private final static String PREF_KEY = "com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager";
	/**
	 * Preference key of the playlist status
	 */
	private final static String PLAYLIST_STATUS = "STATUS";
	/**
	 * Playlist manager action for loading a playlist from local storage
	 */
	private final static String ACTION_LOAD = "com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.action.LOAD";
	/**
	 * Playlist manager action for cancelling playlist loading, expanding, or saving
	 */
	private final static String ACTION_CANCEL = "com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.action.CANCEL";
	/**
	 * Playlist manager action for expanding the current playlist and saving it to local storage, if needed
	 */
	private final static String ACTION_EXPAND = "com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.action.EXPAND";
	/**
	 * Playlist manager action for saving the current playlist to local storage
	 */
	private final static String ACTION_SAVE = "com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.action.SAVE";
	/**
	 * Broadcast intent sent by Audio275462_PlaylistManager service that a playlist has loaded successfully
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = "com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast intent sent by Audio275462_PlaylistManager service that a playlist failed to load
	 */
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast intent sent by Audio275462_PlaylistManager service that a playlist has been saved successfully
	 */
	private final static String BROADCAST_PLAYLIST_SAVED = "com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast intent sent by Audio275462_PlaylistManager service that a playlist has been expanded successfully
	 */
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Playlist manager error broadcast intent
	 */
	private final static String BROADCAST_ERROR = "com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra parameter for loading that contains the max age (in milliseconds) before a cached playlist is stale
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra parameter for PlaylistManager that contains the filename of the playlist to load or save
	 */
	private static final String EXTRA_FILENAME = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra parameter for PlaylistManager that contains the playlist ID
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Extra parameter for expanding indicating if the playlist should be saved after expanding
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra parameter that contains the name of the playlist manager status
	 */
	private static final String EXTRA_STATUS = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS";
	
	/**
	 * Resource ids of the string arrays read by EXPAND; a missing extra defaults to 0 and is
	 * passed to getStringArray as is.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID";
	
	
	/**
	 * Mirrors the last value given to setStatus. It is volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader or builder of the latest request, replaced on each one, kept so CANCEL and
	 * onDestroy can reach the running job from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by CANCEL and cleared nowhere in this class, so once set, every later load or
	 * expand on this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared by every instance and by callers of getCurrentPlaylist; written by a
	 * successful load or expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio275462_PlaylistManager() {
		super("Audio275462_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file opens and is fresh enough; otherwise it returns null
	 * with the reason in the status. If open ends cancelled or failed without throwing, no status
	 * is set here and it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMilliSecs) {
		long fileAge;
		long now;
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null) {
			try {
				// Taken before open, so the time spent opening is not counted in the file's age.
				now = System.currentTimeMillis();
				playlistStore.open(this,filename);
				
				if(!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					fileAge = now - playlistStore.timestamp;
					
					// A maxAge of zero or less turns the age check off. With the default 86400000
					// ms, a file 90000000 ms old is STALE and is never read. A timestamp in the
					// future gives a negative age and is also STALE.
					if(maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(java.io.FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(playlist);
	}
	
	static boolean isExpanding(ContextWrapper client) {
		return(getStatus(client) == PlaylistStatus.EXPANDING);
	}
      
    static boolean isLoading(ContextWrapper client) {
	PlaylistStatus currentStatus = getStatus(client);
	// An expand also counts as loading here.
	return(currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }
      
	static boolean isSaving(ContextWrapper client) {
	PlaylistStatus currentStatus = getStatus(client);
	// An expand also counts as saving, since it can end in a save.
	return(currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
      }
      
	/**
	 * Reads the status persisted by setStatus and falls back to UNKNOWN when none is stored yet.
	 * The stored value is always an enum name, so valueOf can parse it.
	 */
	static PlaylistStatus getStatus(ContextWrapper client) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = client.getSharedPreferences(PREF_KEY,0);
		
		if(pref != null && pref.contains(PLAYLIST_STATUS)) {
			currentStatus = PlaylistStatus.valueOf(pref.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return(currentStatus);
	}
	
	@Override
	 public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect at once
		// instead of waiting behind the running request. The intent still goes to super and is
		// queued, but onHandleIntent has no branch for it.
		if(intent != null) {
		String action = intent.getAction();
		if(Audio275462_PlaylistManager.ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if(playlistStore != null) {
				// Marks the loader cancelled directly; the load branch checks isCancelled once
				// loadPlaylist returns.
				playlistStore.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// Stopping the service leads to onDestroy, which cancels any job still running or
			// pending.
			stopSelf();
			}
		}
		return(super.onStartCommand(intent, flags, startId));
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING. An IOException falls through the same way. Only a successful write returns
	 * early, with SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if(playlistStore == null) return;
			try {
				playlistStore.write(this,filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME,filename);
				sendBroadcast(broadcastIntent);
				
				return;
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	/**
	 * commit writes synchronously on the calling thread, so a client calling getStatus right after
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences pref = getSharedPreferences(PREF_KEY,0);
		
		if(pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			
			if(edit != null) {
				edit.putString(PLAYLIST_STATUS,newStatus.name());
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename,String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status just set, such as ERROR_SAVING or CANCELLED_EXPANDING, so receivers
		// of the single error action can tell the cause apart.
		broadcastIntent.putExtra(EXTRA_STATUS,this.status.name());
		if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left alone so the write can finish; loads are cancelled only while
		// running or pending.
		if(status != PlaylistStatus.SAVING) {
			if(playlistStore != null) {
				if(playlistStore.isRunning() || playlistStore.isPending()) {
					playlistStore.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
				}
			}
		}

		if(playlistExpander != null) {
			if(playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the maximum age defaults to one day (86400000 ms).
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
				
				// Don't try to load a playlist with bad parameters, and if
				// we're still cancelled then bail out and get out of here.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else {
				playlist = loadPlaylist(filename,maxAgeMilliSecs);
				// Checked only after loadPlaylist returns. It also covers a builder left cancelled
				// by an earlier expand.
				if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
				}
				else {
					if(playlist != null) {				
					if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME,filename);
						sendBroadcast(broadcastIntent);
					}
					}
					else {
						// The status extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// when the loader failed without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,filename);
						sendBroadcast(broadcastIntent);
					}
				}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static into a local so a concurrent setCurrentPlaylist cannot switch
				// the playlist partway through this request.
				Playlist currentPlaylistCopy = currentPlaylist;
				Playlist completedPlaylist = null;
				String playlistId;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean saveAfterExpanding;
				
				if(currentPlaylistCopy != null) {
					playlistId = currentPlaylistCopy.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string turns the save off here. A missing filename is null and
					// passes, so with the flag set, savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					
					// Snapshot of the flag taken before building. A CANCEL that arrives during the
					// build is detected through the builder's isCancelled instead.
					final boolean cancelledBefore = cancelled;
					if(cancelledBefore) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,currentPlaylistCopy.id);
					}
					else if(currentPlaylistCopy != null) {
						Resources resources = this.getResources();
						if(resources != null) {
						playlistExpander = new Playlist.PlaylistBuilder(currentPlaylistCopy.id,currentPlaylistCopy.name);
						if(playlistExpander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.createdAt = currentPlaylistCopy.createdAt;
							playlistExpander.ownerId = currentPlaylistCopy.ownerId;
							playlistExpander.updatedAt = currentPlaylistCopy.updatedAt;
							// The builder starts from the current playlist's metadata and items,
							// so addTracks adds the resource tracks to the existing ones.
							playlistExpander.items = currentPlaylistCopy.items;			
							completedPlaylist = playlistExpander.addTracks(files,titles,descriptions,trackTypes).build();
						}
						}
					}
					
					// The order of checks matters: an early cancel has already been reported, a
					// builder cancelled mid-build beats a result, and a null result is an error.
					if(cancelledBefore) {
						// A request cancelled before it started has reported its outcome above.
					} else if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					else if(completedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if(completedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = completedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,completedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// The save runs after the expanded broadcast, so status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(completedPlaylist,filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
				else {
					// No playlist has been loaded or set, so the error carries neither filename
					// nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				String filename;
				
				setStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever the static holds at this point; savePlaylist sets SAVING again
				// and reports its own outcome.
				savePlaylist(currentPlaylist,filename);
			}
		}
	}	
}
