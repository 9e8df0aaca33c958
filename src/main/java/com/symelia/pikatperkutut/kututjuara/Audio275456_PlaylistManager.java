/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Cancel requests are handled in onStartCommand on the main thread. A static current playlist
 * links the steps: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it, so LOAD must
 * succeed before the other two have anything to work on. Each state change is stored both in a
 * volatile field and in SharedPreferences, so the static status helpers can read it from other
 * components. Every outcome is announced by a broadcast carrying the filename, the playlist id or
 * the status.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275456_PlaylistManager extends IntentService 
{
	/**
	 * Set by CANCEL on the main thread and read by the worker thread. Nothing shown here clears
	 * it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Most recent loader, for either a load or a save. It is kept so that cancellation and
	 * onDestroy can reach the running operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the persisted status. broadcastError reads it to report the outcome.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			retStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
				
		return retStatus;
	}
	
	/**
	 * Each of these helpers reads the stored status again rather than the instance field, so it
	 * works without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));	
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);	
	}
	
	public Audio275456_PlaylistManager()
	{
		super("Audio275456_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Marks a running or pending loader cancelled, but leaves it alone while the status is SAVING.
	 * A running or pending expander is cancelled too.
	 */
	@Override
	public void onDestroy()
	{
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if (loader.isRunning() || loader.isPending())
			{
				loader.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
			}
		}	

		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{   
			String action = intent.getAction();

			if (CANCEL_ACTION.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null unless the file opens, the loader is neither cancelled nor failed, and the data
	 * is fresh. If the loader is cancelled or failed, no status is set here and it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist retPlaylist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try 
			{        		
				// The time is taken before opening, so the age is measured against when the
				// request started.
				long time = System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = time - loader.timestamp;

					// A maxAge of zero or less disables the age check. A negative age, meaning a
					// timestamp in the future, counts as stale. Example: time 10000, timestamp
					// 4000 and maxAge 5000 give an age of 6000, so the result is STALE and null is
					// returned.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						retPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// The file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try 
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Notify the caller that the playlist has been saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(FILENAME_EXTRA, filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps the error path below for the rejected-input case and the
				// IOException case only.
				return;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so getStatus in any component sees the new value as soon as
	 * this returns.
	 */
	@SuppressLint("CommitPrefEdits")
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra lets receivers tell a cancel from an error, so setStatus must be called
	 * before this method.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Notify the caller that the playlist operation failed or was cancelled
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{   
			String action = intent.getAction();

			if (LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);

				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked even when a playlist was read, so a cancelled load
					// never replaces currentPlaylist.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Notify the caller that the playlist has been loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else // loader is null, file not found, stale or unreadable
					{
						// The status extra holds NOT_FOUND, STALE or ERROR_LOADING, or LOADING
						// when the loader failed without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever the last LOAD or EXPAND left in currentPlaylist.
				Playlist playlistToExpand = currentPlaylist;
				
				if (playlistToExpand != null)
				{
					String errorPlaylistId = playlistToExpand.id;
					Playlist outputPlaylist = null;
					
					// All four extras must name string-array resources. The default id of 0 makes
					// getStringArray throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
					
					// Takes a snapshot of the flag, so the start check and the result check below
					// agree even if a CANCEL arrives during the build.
					final boolean cancelledBefore = cancelled;
					if (cancelledBefore)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlistToExpand != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);

							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies over the metadata that the builder's constructor does not
								// take.
								expander.expiryDate = playlistToExpand.expiryDate;
								expander.expiryMessage = playlistToExpand.expiryMessage;
								expander.source = playlistToExpand.source;
								expander.baseUrl = playlistToExpand.baseUrl;
								outputPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (cancelledBefore)
					{
						// A request cancelled before it started has reported its outcome above.
					}
					else if ((expander != null) && expander.isCancelled())
					{
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylistId);
					}
					else if (outputPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (outputPlaylist != null)
						{
							// Notify the caller that the playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = outputPlaylist;
							broadcastIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// The save runs synchronously on this worker thread, so the status
							// moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(outputPlaylist, filename);
						}
					}
					else // expander is null or build() returned null
					{
					    setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errorPlaylistId);
					}
				}
				else
				{
				    // There is no playlist to expand, so the error broadcast carries neither a
				    // filename nor an id.
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				// Saves currentPlaylist as it is now. savePlaylist sets SAVING again and reports
				// success or failure.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlistToSave, filename);
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}
	
	/**
	 * The action and extra keys shared with callers in this package. The filename extra is used by
	 * both requests and broadcasts.
	 */
	static final String LOAD_ACTION = "com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.action.LOAD";
	static final String FILENAME_EXTRA = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXPAND_ACTION = "com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.action.EXPAND";
	static final String SAVE_ACTION = "com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.action.SAVE";
	static final String CANCEL_ACTION = "com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.action.CANCEL";
	static final String FILES_RES_ID_EXTRA = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
