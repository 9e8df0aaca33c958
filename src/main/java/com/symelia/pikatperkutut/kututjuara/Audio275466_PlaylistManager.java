/*
 * An IntentService that loads, expands and saves a playlist, reporting each outcome by broadcast,
 * while cancel requests are acted on from onStartCommand. IntentService handles queued intents one
 * at a time on a worker thread, so onHandleIntent runs there while onStartCommand and onDestroy
 * run on the main thread and reach the same loader, expander and cancelled fields. Every status
 * change goes through setStatus, which keeps it in a field and in private SharedPreferences, so
 * the static getStatus and is* queries can read it from any context. A successful load or expand
 * replaces the static currentPlaylist, which a later save writes out.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275466_PlaylistManager extends IntentService
{
	/**
	 * Actions matched in onHandleIntent; CANCEL is acted on in onStartCommand and is a no-op when
	 * it reaches onHandleIntent.
	 */
	private final static String ACTION_LOAD   = "com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.action.LOAD";
	private final static String ACTION_SAVE   = "com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.action.SAVE";
	private final static String ACTION_EXPAND = "com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.action.EXPAND";
	private final static String ACTION_CANCEL = "com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.action.CANCEL";
	
	/**
	 * Extras read from incoming intents; FILENAME and PLAYLIST_ID are also put on outgoing
	 * broadcasts to say which file or playlist a result concerns.
	 */
	private final static String EXTRA_FILENAME = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_MAX_AGE  = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_FILES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Carries the status enum name on ERROR and NOT_LOADED broadcasts so a receiver can tell why a
	 * request failed.
	 */
	private final static String EXTRA_STATUS = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS";
	
	/**
	 * Broadcast actions; each one is sent with CATEGORY_DEFAULT.
	 */
	private final static String BROADCAST_PLAYLIST_EXPANDED            = "com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_LOADED              = "com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private final static String BROADCAST_PLAYLIST_SAVED               = "com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED          = "com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_ERROR                        = "com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Preferences file and key where setStatus stores the status name for getStatus to read back.
	 */
	private final static String DEFAULT_PREFS_NAME = "com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager";
	private final static String PREF_KEY_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used when a LOAD intent has no MAX_AGE extra.
	 */
	private final static long DEFAULT_PLAYLIST_MAX_AGE = (24 * 60 * 60 * 1000);
	
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it only on success,
	 * and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) cancels these while the worker
	 * thread is using them.
	 */
	private volatile Playlist.PlaylistLoader  loader        = null;
	private volatile Playlist.PlaylistBuilder expander      = null;
	private volatile boolean cancelled                      = false;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast
	 * report it.
	 */
	private volatile PlaylistStatus status                  = PlaylistStatus.UNKNOWN;
	
	public Audio275466_PlaylistManager()
	{
		super("Audio275466_PlaylistManager");
	}
	
	/**
	 * Null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file is read. A maxAge of 0 or less turns off the age check. For
	 * example, with maxAge 86,400,000 a file modified 25 hours ago is STALE and is not read. If
	 * the loader ends up cancelled or failed after open, status stays as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		long now;
		long age;
		
		// Kept in the field, not a local, so a cancel on the main thread can mark it CANCELLED
		// during open or read. The time is taken before open, so age is measured from when the
		// request began.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					age = (now - loader.timestamp);
					// A negative age, a timestamp later than now, fails the range test and counts
					// as STALE unless maxAge is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reverses setStatus: valueOf turns the stored name() back into the enum, and UNKNOWN is
	 * returned when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(DEFAULT_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null or empty filename with ERROR_SAVING and an ERROR broadcast; otherwise marks
	 * SAVING, which stops onDestroy from cancelling the new loader, writes, then marks SAVED and
	 * broadcasts SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		Intent broadcastIntent;
		
		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor ed;
		
		// The field is set before the preferences so broadcastError, called right after, reports
		// the new value; commit writes synchronously, so the static queries see it once this
		// returns.
		this.status = status;
		prefs = this.getSharedPreferences(DEFAULT_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null)
		{
			ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PREF_KEY_STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Sends the current status as the reason, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING.equals(Audio275466_PlaylistManager.getStatus(context));
	}
	
	/**
	 * EXPANDING also counts as loading, so a caller waiting on a load also waits for an expand.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = Audio275466_PlaylistManager.getStatus(context);
		return (PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio275466_PlaylistManager.getStatus(context);
		return (PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is left running so a write in progress is not cancelled; only a
		// loading loader and any active expander are stopped.
		if (!PlaylistStatus.SAVING.equals(status))
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Intent broadcastIntent;
		
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so an empty name moves
				// straight from LOADING to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_PLAYLIST_MAX_AGE);
				Playlist playlist;
				
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result: even if the file was read, the playlist
					// is dropped, currentPlaylist is left unchanged and CANCELLED_LOADING is
					// reported.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Notify the receiver (if any) that the playlist is ready
							broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast so a receiver can fetch it at once through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// No playlist and no cancel: status holds what loadPlaylist set, for
						// example STALE for a 25-hour-old file under the one-day default,
						// NOT_FOUND, ERROR_LOADING, or still LOADING if the loader failed without
						// throwing.
						broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Snapshot of the shared static, so the expand works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist prevPlaylist = currentPlaylist;
				
				if (prevPlaylist != null)
				{
					final String expandedPlaylistId   = prevPlaylist.id;
					// Each resource ID defaults to 0 when its extra is absent.
					final int filesResId              = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId             = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId       = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId         = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename             = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set a save is
					// still tried and savePlaylist reports ERROR_SAVING.
					final boolean saveAfterExpanding  = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Read once here; a cancel arriving after this is seen only through
					// expander.isCancelled below.
					final boolean cancelledBefore = cancelled;
					if (cancelledBefore)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prevPlaylist.id);
					}
					else if (prevPlaylist == null)
					{
						// Unreachable: prevPlaylist was already checked above
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlist = null;
							
							// The builder takes the previous id and name plus the copied metadata,
							// so the expanded playlist keeps the same identity and only its tracks
							// come from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(prevPlaylist.id, prevPlaylist.name);
							if (expander != null)
							{
								final String[] fileArray        = resources.getStringArray(filesResId);
								final String[] titleArray       = resources.getStringArray(titlesResId);
								final String[] descriptionArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypeArray   = resources.getStringArray(trackTypesResId);
								
								expander.description = prevPlaylist.description;
								expander.imageUrl    = prevPlaylist.imageUrl;
								expander.author      = prevPlaylist.author;
								expander.totalTracks = prevPlaylist.totalTracks;
								
								playlist = expander.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray)
												   .build();
							}
						}
					}
					
					// A cancel that arrived during addTracks or build takes priority over any
					// result.
					if (cancelledBefore)
					{
						// A request cancelled before it started has reported its outcome above.
					}
					else if (expander != null && expander.isCancelled())
					{
						// Cancelled during addTracks or build: any built playlist is discarded and
						// currentPlaylist keeps the previous one.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else if (playlist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
							// Notify the receiver (if any) that the expanded playlist is ready
							broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaces the shared playlist before broadcasting, as in the load
							// path.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							sendBroadcast(broadcastIntent);
						}
						
						// Saving follows the EXPANDED broadcast, so status goes EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING, each with its own broadcast.
						if (saveAfterExpanding)
						{
							this.savePlaylist(playlist, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
				else
				{
					// Nothing to expand from, so the error broadcast carries neither a filename
					// nor a playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves currentPlaylist; a null playlist or missing filename ends in ERROR_SAVING
				// inside savePlaylist.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while an earlier request is still in onHandleIntent. The cancel intent still goes to
	 * super, so it is queued and ignored there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int result;
		String action;
		
		if (intent != null)
		{
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Flag the cancellation, stop any running loader or builder and stop the Service
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Asks the service to stop once the work in progress ends; onDestroy then cancels
				// anything still pending or running.
				stopSelf();
			}
		}
		
		result = super.onStartCommand(intent, flags, startId);
		return result;
	}
	
}
