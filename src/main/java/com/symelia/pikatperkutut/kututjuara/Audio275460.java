/*
 * Plays a fixed audio playlist in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar and a now-playing label. Playback runs in AudioService and cached
 * files are tracked by AudioCacheService; onStart binds both and registers three broadcast
 * receivers, and onStop undoes all of it, so most service-dependent code checks for null first.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by the playlist manager service, whose broadcasts then replace the playlist field and
 * hand it to the player. Shuffle and repeat modes live in shared preferences and are pushed to
 * both the local and the service playlist. A row's context menu sets a track as ringtone,
 * notification or alarm sound after the needed permissions, shares it, or shows its details
 * through two managed dialogs.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the view click listener for the transport buttons and the adapter's item-click and
 * context-menu callbacks, so row taps and long presses on the list come back to this activity.
 */
public class Audio275460 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	private static boolean debugEnabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker(); 
	
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 shows the collected
	 * track details, 3 is the spinner shown while they are fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Keys in the "...AudioActivity" preferences file; each holds an enum constant's name, written
	 * with name() and read back with valueOf.
	 */
	private static final String PREFERENCES_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFERENCES_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * Set when the binding connects and dropped in onDestroy; callers test it for null or go
	 * through isCurrentPlaylistActive, which is false while it is null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set by the cache connection; onContextItemSelected falls back to start-service intents while
	 * it is null.
	 */
	private AudioCacheService audioCacheService;
	
	private boolean playlistExpandable;  // set during onCreate depending on expansion status

	/**
	 * Found in onCreateOptionsMenu only when needRefreshAction holds; it stays null before the
	 * menu exists, which is why startRefreshAnimation may only set a flag.
	 */
	private MenuItem refreshMenuItem;
	int appLabelId = -1;
	/**
	 * Decides whether the refresh item is kept in the options menu; set when the playlist is
	 * expandable and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
	 * later; also saved across recreation.
	 */
	private boolean startProgressWhenReady;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True only on a fresh creation (no saved state). Whichever of onServiceConnected or
	 * refreshList first sees both a playlist and a service may start track 0, then clears it so
	 * this happens once.
	 */
	private boolean refreshOnStart;
	
	/**
	 * The activity's list; replaced by the service's own instance when they match, and by the
	 * manager's current playlist when a load or expansion finishes.
	 */
	private Playlist playlist;
	private CacheLoader cacheLoader;
	/**
	 * Background cache reconciliation started when the cache service connects and cancelled in
	 * onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private TextView totalTimeView, currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text given to setStatusText, kept even when the label view is missing so it can be
	 * saved and restored.
	 */
	private String statusText;
	
	private int toolbarColor;
	
	/**
	 * Track-info dialog state; all of it goes through onSaveInstanceState so an open dialog is
	 * rebuilt with the same text and scroll offset after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private View trackInfoView;
	/**
	 * The fetch running for the track-info dialog; cancelled when the progress dialog is cancelled
	 * and in onDestroy.
	 */
	TrackInfoLoader trackInfoLoadTask;
	/**
	 * Non-null while details for this row are being fetched; it is saved as a Parcelable so
	 * onCreate can treat a restored instance as still fetching.
	 */
	AudioItem trackInfoItem;

	/**
	 * Compared against a live stream's uri by isNewBadUrl before a fetch is started; volatile so a
	 * write from another thread is seen by the main thread.
	 */
	volatile String lastBadUrl;
	
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Sound action (1 ringtone, 2 notification, 3 alarm) and row index held while a permission
	 * dialog or the system settings screen is open; -1 means nothing is pending. The type also
	 * serves as the permission request code.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the shown one.
	 */
	private Toast toast = null;
	/**
	 * activeColor tints enabled controls and inactiveColor the shuffle and repeat indicators when
	 * off; applyThemeColors recomputes both from the theme or accent.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding keeps onStart from issuing a second bindService while one is pending; onStop
	 * clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * Gate which entries onItemContextMenu adds and which of them onContextItemSelected acts on;
	 * allowShareMenuItem decides whether the toolbar share item is kept.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean allowShareMenuItem = true;
	
	/**
	 * Flipped on each blink tick so the current-time label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created with the constructing thread's looper, the main thread for an activity, so posted
	 * runnables may touch views.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The binder carries a reference to the service object itself, so the activity calls
			// its methods directly rather than through intents.
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
			serviceBound = true;
			// Runs after audioService is set, since the seek bar setup is skipped while the
			// service is null.
			setupSeekBar();
			
			// Restarts the blinking time label if the player was already paused when this activity
			// attached.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			// If the service holds a non-empty list that matches ours, its instance is adopted so
			// both share index and state; if it holds none, ours is handed over; a different
			// non-empty list is left playing untouched.
			if (playlist != null && audioService != null) {
				// See if this playlist is already active on the player.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}	
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// && binds tighter than ||, so this reads: stopped, or paused on another list. A
				// paused player on this same list is left alone.
				if (refreshOnStart) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(0);
					}
					refreshOnStart = false;
				}
			}
			
			// Indicators come from the stored preferences, not the service, so they show the saved
			// choice after each bind.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
			cacheServiceBound = true;
			// Asks the cache service to load its saved index from this file, then starts the
			// background pass that checks every playlist entry against the cache.
			audioCacheService.queueLoad("Audio275460_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// Must be set before execute, because doInBackground reads all its state through this
			// field.
			cacheSyncTask.activity = Audio275460.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};
	
	/**
	 * Each tick toggles the current-time label; started when playback pauses and stopped on
	 * Preparing, Playing or Stopped, where the label is made visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}	
		}
	});
	
	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the loop ends on its
	 * own when playback stops; setupSeekBar restarts it. A position of -1 is shown as 0:00.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0" + ":" + "00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentResolver.isReachable(this, "material");  
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist with the given maximum age
	 * in milliseconds. onCreate passes 86400000 (one day) or 0, onRestart one day; the outcome
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.action.LOAD", null, this, Audio275460_PlaylistManager.class);       		
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275460_playlist.json");
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);		
	}
	
	/**
	 * Builds the share text for a row. Without a title the uri is used and artist, album and year
	 * are ignored. With title "Song", artist "A", no album and year "1999" it gives "Song (A,
	 * 1999)"; a remote item then gets " " plus its uri appended. The result always passes through
	 * the listening_to format, with an empty argument for a null item.
	 */
	private String describeTrack(AudioItem trackItem) {
		String msg = "";
		
		if (trackItem != null) {
			String title = trackItem.title;
			if (title == null || title.length() <= 0) {
				String filename = trackItem.uri; 			
				if (filename != null && filename.length() > 0) {
					msg = trackItem.uri;			
				}
			} else {
				String artist, album, year;
				artist = trackItem.artist;
				album = trackItem.album;
				year = trackItem.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// The parenthesised part is added only if at least one of artist, album or year is
				// non-empty, and its entries are joined by ", " in that order.
				if (haveArtist || haveAlbum || haveYear) {
					StringBuilder builder = new StringBuilder();
					builder.append(title);
					builder.append(" (");
					if (haveArtist) {
						builder.append(artist);
						if (haveAlbum) {
							builder.append(", ");						
							builder.append(album);
						}
						if (haveYear) {
							builder.append(", ");
							builder.append(year);
						}
					} else if (haveAlbum) {
						builder.append(album);
						if (haveYear) {
							builder.append(", ");
							builder.append(year);
						}
					} else if (haveYear) {
						builder.append(year);
					}
					builder.append(")");
					title = builder.toString();
				}
				if (trackItem.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + trackItem.uri;
				}  
				msg = title;
			}	
		}
		// The listening_to string resource takes the built text as its format argument.
		msg = getString(R.string.listening_to, msg);
		return msg;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio275460_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}	

	/**
	 * False when either the service or the local playlist is null; otherwise Playlist.matches
	 * decides whether the player is working on this screen's list.
	 */
	private boolean isCurrentPlaylistActive() {
		boolean active = false;
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (playlist.matches(serviceList)) {
				active = true;
			}
		}
		return active; 
	}
	
	/**
	 * Records the pending action, then checks external storage write permission. Without it the
	 * user either sees a rationale dialog first or gets the system request directly; with it the
	 * sound is set at once and the pending values are cleared.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request); 
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The sound type is the request code, so onRequestPermissionsResult
							// knows which sound to set on grant.
							ActivityCompat.requestPermissions(Audio275460.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
							break;
						// showConfirmDialog wires this listener to both buttons, so any button but
						// OK drops the pending action.
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}			
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
		        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// 1, 2 and 3 map to ringtone, notification and alarm; any other type sets nothing but
			// still clears the pending values.
			switch (type) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	
	/**
	 * Request codes 1 to 3 are the sound types from setSoundWithPermission, and the saved
	 * pendingIndex names the row. An empty grantResults array, as when the request is interrupted,
	 * counts as a denial. Pending values are cleared for every code, including ones passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used by requestWriteSettingsPermission. If system-settings write access
		// is now granted, the action resumes through setSoundWithPermission, which still checks
		// storage permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					setSoundWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Yields "audio_event": "Audio" lower-cased plus "_" plus "event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			int trackIndex;
			Intent service;
			if (id == R.id.play) {
				// Hands this screen's list to the player before sending play, so play always
				// switches the player to it, at the list's current index or 0 without a list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					service.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX", trackIndex);
					service.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
					startService(service);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(service);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
			} else if (id == R.id.prev) {
				// When the player is on this list, previous and next go to the service; otherwise
				// only the local cursor moves and the rows are redrawn, without starting playback.
				if (isCurrentPlaylistActive()) {
					service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(service);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistActive()) {
					service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(service);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}		
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
        	return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
	
    /**
     * Needs mounted external storage. Live streams are refused, and ringtones are refused on
     * devices isPhone rejects. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the sound type; an invalid index or missing playlist only shows a toast.
     */
    private void setAsSound(int index, int soundType) {
		String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
            	AudioItem item = null;
            	if (playlist.isValidIndex(index)) {
            		item = playlist.getItem(index);
            	}
            	if (item != null) {
            		if (item.type.isLiveStream()) {  
	            		String typeName = getSoundTypeName(soundType);
	            		String msg = getString(R.string.unable_to_set_live_stream, typeName);
	            		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            		} else if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
            			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            		} else {
	            		Intent intent = new Intent(this, SetRingtoneService.class);
	            		intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_ITEM", item);
	            		intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	            		intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_TYPE", soundType);
	            		startService(intent);
            		}
            	} else {
            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	}
            } else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
		} else {
    		String typeName = getSoundTypeName(soundType);
    		String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio275460_activity_title);

		// -1 is View.NO_ID, so the inflated root keeps the id from its own layout; a null result
		// hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayButtons toggles them often; the
		// other buttons only need their listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		
		// Later code calls recyclerView.getAdapter() without a null check, so the audio_main
		// layout must provide this id.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appLabelId == -1) {
			appLabelId = AppUtils.getAppLabelId(this);
		}

    	boolean gettingTrackInfo = false;
		// A restored instance that was showing the dialog, or had a fetch pending, sets
		// gettingTrackInfo, which below makes the playlist load pass a maximum age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}	
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}	
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
    	// Set after the restore block, so it is true only when there is no saved state.
    	refreshOnStart = savedInstanceState == null;

		// Check if we are already loading a playlist or expanding playlist.  
		if (!Audio275460_PlaylistManager.isLoading(this)) {
	        // Expandable lists are loaded through the manager with a one-day maximum age, or 0
	        // when track info is being restored. Others are built at once from the four resource
	        // arrays with the stored shuffle and repeat modes and shown by refreshList.
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio275460_track_types, R.array.Audio275460_track_files);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
        		startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
	       	} else {
	        	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	        	builder.id = "Audio275460/playlist_759582_672437_275460";
				builder = builder.fromResources(this, R.array.Audio275460_track_files, R.array.Audio275460_track_titles, R.array.Audio275460_track_descriptions, R.array.Audio275460_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;  
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
	        }
		} else {
			// While the manager is already busy the playlist stays null here and arrives later by
			// broadcast; expandability is recomputed only on a fresh start, since a restored value
			// already exists. An expansion in progress restarts the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio275460_track_types, R.array.Audio275460_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio275460_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.showContentAd(this, contentAdLayout);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
	    // -1 means no accent yet, so colours come from the toolbar theme until
	    // onToolbarSwatchReady supplies one.
	    applyThemeColors(-1);
	}

	/**
	 * Before API 23 there is no runtime check for writing system settings, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}
	
	/**
	 * Managed dialogs are built once per id and kept until removeDialog; onPrepareDialog refills
	 * them on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			case DIALOG_TRACK_INFO:
		        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		        dialog = new AlertDialog.Builder(this)
    		    	.setTitle(R.string.audio_context_menu_track_info)
    		    	.setView(trackInfoView) 
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Clearing the flag on OK or cancel keeps onSaveInstanceState from
							// reopening the dialog after recreation.
							showingTrackInfo = false;
						} 
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
		                public void onCancel(DialogInterface dialog) {
		                	showingTrackInfo = false;
		                }
		            })
		            .create();
		        break;
		    case DIALOG_GET_TRACK_INFO:
	            ProgressDialog progress = new ProgressDialog(this);
	            dialog = progress;
	            progress.setMessage(getString(R.string.getting_track_info));
	            progress.setIndeterminate(true);
	            // Cancelling the spinner stops the fetch, forgets the item and discards the
	            // dialog, so the next request starts from a fresh one.
	            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            	@Override
	                public void onCancel(DialogInterface dialog) {
	                	if (trackInfoLoadTask != null) {
		                	trackInfoLoadTask.cancel(true);
		                	trackInfoLoadTask = null;
		                	trackInfoItem = null;
		                	removeDialog(DIALOG_GET_TRACK_INFO);
	                	}
	                }
	            });
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Keeps the share item as an always-shown action, and keeps the refresh item only when
	 * needRefreshAction holds, starting its spinner if a start was requested before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (allowShareMenuItem) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				} 
		    }
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
				
		return super.onCreateOptionsMenu(inflater, menu, false);  
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A fetch still running would report to a destroyed activity, so it is cancelled, and the
		// service reference is dropped.
		if (trackInfoLoadTask != null) {
        	trackInfoLoadTask.cancel(true);
        	trackInfoLoadTask = null;
        }
		trackInfoItem = null;
		
		audioService = null;
	}
	
	/**
	 * Options handling; any item not marked handled here goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			// This entry always shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListIndex();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
                handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
				handled = true;
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only with a playlist; the shuffle items leave
				// handled false, so super also receives them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} 
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Share text prefers the player's now-playing text, skipping the no_track placeholder,
			// plus the uri of a remote item; without a track it describes the playlist's current
			// row, and as a last resort names the station.
			case R.id.share:
				String msg = "";
				if (audioService != null && audioService.hasTrack()) {
					String streamTitle = audioService.getNowPlayingText();
					if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, streamTitle);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null) {
						if (nowPlayingItem.isRemote()) {
							if (msg.length() > 0) {
								msg = msg + " ";
							}
							msg = msg + nowPlayingItem.uri;
						}		
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem trackItem = playlist.getCurrentItem();
						msg = describeTrack(trackItem);
					} 					
				} 
				if (msg.length() == 0) {
					String appTitle = AppUtils.getStationName(this, appLabelId);
					msg = getString(R.string.listening_to, appTitle);
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(sendIntent);
				handled = true;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list scroll position and player state so refreshList can restore them.
		saveListIndex();
		retainingInstance = false;
	}
	
	/**
	 * For the details dialog, fills the title (falling back to a no-title string) and shows or
	 * hides each heading, divider and text trio for artist, album, year, stream data and
	 * description by whether its text is empty. For the spinner dialog, starts the fetch that fits
	 * the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);	
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the restored scroll offset is applied after the new
								// text has been laid out.
								scrollView.post(new Runnable() { 
									@Override
								    public void run() { 
								    	scrollView.scrollTo(0, trackInfoScrollY); 
								    } 
								});							    								
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);	
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is fetched only when its source differs from lastBadUrl. For
					// the same source, empty info is shown without a fetch.
					if (isNewBadUrl(item.uri)) {
						trackInfoItem = item;
						HtmlFetchTask shoutcastInfoTask = new HtmlFetchTask(new Audio275460_TrackLoadCallback(this, item));
						trackInfoLoadTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(new String[] { item.uri }); 
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoListener listener = new Audio275460_TrackInfoCallback(this, item);
					// Assets are opened as folder/uri, or just uri when the playlist has no
					// folder; if opening fails the fetch state is cleared and a fallback runnable
					// is posted.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoLoadTask = assetInfoTask;
						try {
							String filename = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							String path = filename;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + filename; 
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
		                	trackInfoLoadTask = null;
		                	trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio275460_TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						// Items that are neither live streams nor assets are read with
						// MetadataFetchTask from their uri.
						MetadataFetchTask remoteTrackInfoTask = new MetadataFetchTask(listener);
						trackInfoLoadTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[] { item.uri }); 
					}
				}
			} else {
				// Without an item there is nothing to fetch; posting the removal lets it run after
				// the current showDialog call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
		}	
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; an unknown repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.RepeatMode repeatMode;

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) { 
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				item = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {		
				repeatMode = getRepeatMode(); 
				int id;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
    	// Only expandable lists sync on restart: an EXPANDED status re-runs the expansion, SAVED
    	// reloads the file with a one-day maximum age, any other status does nothing.
    	if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio275460_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
    	}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Everything is done in onCreate instead.
	}

	@Override
	protected void onResume() {
		super.onResume();		
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The item is saved only while a fetch is pending; its presence tells onCreate a fetch was
		// in progress.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is shown; otherwise it is not written
		// and onCreate's getInt falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {	
		super.onStart();
		
		// Binds only when neither bound nor binding. Receivers are created once and unregistered
		// in onStop, so each start registers at most one of each. The final setupSeekBar usually
		// runs before the bind completes and disables the bar until onServiceConnected repeats it.
		playerType = PodcastPreferences.getPlayerType(this);
        
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;			
			Intent service = new Intent("com.symelia.pikatperkutut.kututjuara.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
			bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();           
	        if (audioServiceReceiver != null) {
		        registerReceiver(audioServiceReceiver, filter);
	        }
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
		        registerReceiver(setRingtoneReceiver, filter);
	        }
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
		        registerReceiver(playlistManagerReceiver, filter);
	        }
		}
		
		setupSeekBar();
	}
	
	@Override
	protected void onStop() {		
		super.onStop();
		
		// The playlist is written only for expandable lists and only when the manager is not
		// already saving.
		if (playlistExpandable && !Audio275460_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropping the cached views makes setupSeekBar, which refreshes the status text only while
		// trackTitleView is null, rewrite the label after the next start.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	/**
	 * primaryColor is the toolbar color, and -1 leaves the controls background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
	    // The toolbar colour also paints the controls strip; the accent then goes to
	    // applyThemeColors.
	    if (primaryColor != -1) {
	    	toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
	    }
	    applyThemeColors(accentColor);
	}
	
	/**
	 * activeColor becomes the accent, or the toolbar theme's text colour when the accent is -1.
	 * inactiveColor is derived from it through the theme, or equals it without a toolbar theme.
	 * Buttons, title and times take the active colour; shuffle and repeat start inactive until
	 * their update methods tint them.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
	    	int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
	    	if (toolbarTheme != 0) {
	    		activeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
	    	}
	    } else {
	    	activeColor = accentColor;
	    }
		inactiveColor = activeColor;
    	int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
    	if (toolbarTheme != 0) {
    		inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbarTheme), activeColor);
    	}
		
    	// Recolor the play and pause buttons.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); 
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); 
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}		
		// Recolor the buttons on the bottom (music controls).
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); 
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); 
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); 
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); 
		}
	    textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Only a device that reports PHONE_TYPE_NONE counts as a non-phone; a missing TelephonyManager
	 * still counts as a phone.
	 */
	private boolean isPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); 
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * The list goes through the manager's static current-playlist slot, set just before the
	 * service starts, rather than inside the intent.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.action.SAVE", null, this, Audio275460_PlaylistManager.class);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275460_playlist.json");
		Audio275460_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);	
	}
    
    /**
     * The bar is enabled only while the service is bound and playing this list; its maximum is the
     * track duration, and position and duration labels show 0:00 for -1. User drags seek only
     * while the list is active, though the time label follows the thumb either way.
     */
    private void setupSeekBar() {
   		seekBar = (SeekBar)findViewById(R.id.seekbar);
   		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistActive()) {
				seekBar.setEnabled(true);
	    		if (audioService.hasTrack()) {
	    			seekBar.setMax(audioService.getDuration());
	    			if (trackTitleView == null) {
		    			setStatusText(audioService.getNowPlayingText());
	    			}
	    			int pos = audioService.getPosition();
	   				if (pos != -1) {
	   					seekBar.setProgress(pos);
	   					setCurrentTime(TimeFormatter.format(pos));
	   				} else {
	   					seekBar.setProgress(0);
	   					setCurrentTime("0" + ":" + "00");
	   				}
	   				int duration = audioService.getDuration();
	   				if (duration != -1) {
	   					setTotalTime(TimeFormatter.format(duration));
	   				} else {
	   					setTotalTime("0" + ":" + "00");
	   				}
	   				// Starts the one-second updater only if playing; a paused or stopped player
	   				// leaves the bar at its last position.
	   				if (audioService.isPlaying()) {
	   					seekBar.postDelayed(seekBarUpdater, 1000);
	   				}
		    	} else {
		    		seekBar.setProgress(0);
		    	}
	    	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    	    	@Override
	    	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    	        	if (fromUser) {
	    	        		if (audioService != null) {
	    	        			if (isCurrentPlaylistActive()) {
	    	        				audioService.seekTo(progress);
	    	        			}
	    	        			setCurrentTime(TimeFormatter.format(progress));
	    	        		}
	    	        	}
	    	        }
	    	    	@Override
	    	        public void onStartTrackingTouch(SeekBar seekBar) {
	    	        }
	    	    	@Override
	    	        public void onStopTrackingTouch(SeekBar seekBar) {
	    	        }
	    	    });
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
   		}
    }
    
    /**
     * True when url is non-null and differs from lastBadUrl. With lastBadUrl null, any non-null
     * url counts as new.
     */
    private boolean isNewBadUrl(String url) {
    	boolean newOne = false;
    	if (url != null && !url.equals(lastBadUrl)) {
    		newOne = true;
    	}
    	return newOne;
    }

    /**
     * False without a cache service or with a null or empty uri; otherwise checks the file at the
     * path the cache service gives for that uri.
     */
    private boolean isCacheFilePresent(String uri) {
    	return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands fromList to the player. If the player holds a different list that does not match, it
     * returns and leaves that list in place. For a matching list, the current index carries over
     * if its row is the playing item; otherwise the playing item is looked up in fromList, first
     * as an item then by uri. An index outside the list is not applied.
     */
    private void bindPlaylistToService(Playlist fromList) {
		if (audioService != null && fromList != null) {
			Playlist toList = audioService.getPlaylist();
			if (toList != null) {
				Playlist.sync();
				if (!toList.isSame(playlist)) {
					if (!toList.matches(fromList)) {
						return;
					}
					int fromIndex = toList.getCurrentIndex();
					if (fromIndex == -1 || !AudioItem.areSame(toList.getItem(fromIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							fromIndex = fromList.indexOf(item);
							if (fromIndex == -1) {
								fromIndex = fromList.indexOf(item.uri);
							}
						} else {
							fromIndex = -1;
						}
					}
					if (fromList.isValidIndex(fromIndex)) {
						fromList.setCurrentIndex(fromIndex);
					}
				}
				// Copies the player's state onto the list so saveListIndex can store it.
				fromList.playerState = audioService.getState(); 
			}
			audioService.setPlaylist(fromList);
			audioService.startIndex = 0;
		}
    }

    /**
     * The index moves even when nothing plays. Playback starts only when the adapter has an item
     * at that position and the service is set; the play intent is reused for a bind when the
     * activity is not yet bound.
     */
    private void playTrack(int position) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(position);
    	}
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.startIndex = 0;
    		audioService.setAutoPlay(false);
    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX", position);
    		startService(intent);
    		// Cleared so the following setupSeekBar rewrites the label with the new track's text.
    		trackTitleView = null;
    		if (!serviceBound) {
    			serviceBinding = true;
    			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    		} else {
    			setupSeekBar();
    		}
    	}
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, restores the
     * scroll position stored by saveListIndex (default 0), then applies the same one-time autoplay
     * rule as onServiceConnected.
     */
    private void refreshList() {
    	if (recyclerView != null) {
    		if (recyclerView.getAdapter() == null) {
    			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275460));
    		} else {
    			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
    		}
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null) {
    			int listIndex = prefs.getInt("listIndex", 0);
    			if (layoutManager != null) {
    				layoutManager.scrollToPosition(listIndex);
    			}
    		}
    		if (refreshOnStart && playlist != null && audioService != null) {
    			boolean isActive = playlist.matches(audioService.getPlaylist());
    			if (audioService.isStopped() || audioService.isPaused() && !isActive) {
    				playTrack(0);
    			}
    			refreshOnStart = false;
    		}
    	}
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the player state
     * name and current track; commit writes synchronously.
     */
    private void saveListIndex() {
    	if (layoutManager != null) {
    		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (position == -1) {
    			position = 0;
    		}
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null) {
    				editor.putInt("listIndex", position);
    				if (playlist != null) {
    					editor.putString("playerState", playlist.playerState.name());
    					editor.putInt("currentTrack", playlist.getCurrentIndex());
    				}
    				editor.commit();
    			}
    		}
    	}
    }

	/**
	 * Every broadcast is ignored unless the player is working on this screen's list, so another
	 * list's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	       	if (isCurrentPlaylistActive()) {
				if ("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.STATE");					
					intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
					// valueOf requires the extra to be one of the enum's names.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);       	
					switch (state) {
						case Preparing:
			    			if (audioService != null) {
			    				setStatusText(audioService.getNowPlayingText());
			    			}
			    			updatePlayButtons(true);  // Preparing is effectively going to playing.
				   			if (blinkTimer != null) {
			    				if (currentTimeView != null) {
				   					blinkTimer.stop();
				   					currentTimeView.setVisibility(View.VISIBLE);
			    				}
				   			}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime(String.valueOf("0") + ":" + "00");
							break;
						case Stopped:
				    		if (seekBar == null) {
				    			seekBar = (SeekBar)findViewById(R.id.seekbar);
				    		}
				    		if (seekBar != null) {
				    			seekBar.setProgress(0);
				    		}
			    			setCurrentTime(String.valueOf("0") + ":" + "00");
			    			updatePlayButtons(false);
				   			if (blinkTimer != null) {
			    				if (currentTimeView != null) {
				   					blinkTimer.stop();
				   					currentTimeView.setVisibility(View.VISIBLE);
			    				}
				   			}
				    		// A stop clears the label unless it shows the no_track placeholder.
				    		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
					    		setStatusText("");
				    		}
							break;						
						case Playing:
							setupSeekBar();
				    		updatePlayButtons(true);
				   			if (blinkTimer != null) {
			    				if (currentTimeView != null) {
				   					blinkTimer.stop();
				   					currentTimeView.setVisibility(View.VISIBLE);
			    				}
				   			}
							break;						
						case Paused:
				    		updatePlayButtons(false);
				   			if (blinkTimer != null) {
			    				blinkTimer.start();
				   			}
							break;		
					}
		        	// Row appearance depends on playback state, so the whole list is redrawn after
		        	// each state change.
		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();  
					}
				} else if ("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED".equals(action)) {
			   		if (seekBar != null) {
						int pos = intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
			   		}
				} else if ("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String track = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.NOW_PLAYING_TEXT");					
	        		// An empty now-playing text becomes the no_track placeholder; while stopped,
	        		// any other text is shown as blank unless the label already shows the
	        		// placeholder.
	        		if (track == null || track.length() == 0) {
	   					track = getString(R.string.no_track);
	   				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
			    		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
				    		track = "";
			    		}
	        		}
	    			setStatusText(track);
				} else if (!"com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED".equals(action)
						&& "com.symelia.pikatperkutut.kututjuara.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.ERROR_MESSAGE");
					if (error != null) {
						setStatusText(error);
					}
				}						
			}
		}
	}	
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}	

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR".equals(action)) {
			}	
		}
	}	

	/**
	 * Load and expansion results replace the playlist with the manager's current one, apply the
	 * stored modes, hand it to the player and redraw the list and indicators. A load also re-saves
	 * the file and refreshes the seek bar and blink state. A failed load starts an expansion; an
	 * expansion or an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
			boolean isNowPlaying = false;

			if ("com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
	 				Playlist oldList = audioService.getPlaylist();
					// Evaluated against the old playlist, before it is replaced: the player either
					// has no list or is on this one.
					if (oldList == null || oldList.matches(playlist)) {
						isNowPlaying = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio275460_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					bindPlaylistToService(playlist);
					refreshList();
		    		updateShuffleIndicator(getShuffleMode()); 
		    		updateRepeatIndicator(getRepeatMode());
					savePlaylistToFile();
					if (isNowPlaying) {
						// isNowPlaying is set only inside the audioService null check, so the
						// service is present here.
						audioService.setPlaylist(playlist);	
						audioService.startIndex = 0;							
					}
					setupSeekBar();
		    		if (audioService != null && isCurrentPlaylistActive()) {
		    			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				   			if (blinkTimer != null) {
				   				blinkTimer.start();
				   			}
		    			}
		    		}
				}
				
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();

			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
	 				Playlist oldList = audioService.getPlaylist();
					if (oldList == null || oldList.matches(playlist)) {
						isNowPlaying = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio275460_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					bindPlaylistToService(playlist);
					refreshList();
		    		updateShuffleIndicator(getShuffleMode()); 
		    		updateRepeatIndicator(getRepeatMode());
					if (isNowPlaying) {
						audioService.setPlaylist(playlist);	
						audioService.startIndex = 0;							
					}
				}
		    					
				// Runs even when the manager held no playlist, so the spinner always stops.
				stopRefreshAnimation();
				
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do after the playlist has been saved.

			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf requires the extra to be one of the status names; only
					// ERROR_EXPANDING gets a reaction.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);   
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					} 
				}
			}						
		}
    }	
	
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the row position, which
		// onContextItemSelected reads back. The details entry needs a non-null item, and the
		// ringtone entry also needs isPhone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
		       	menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && isPhone()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (allowNotification) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarm) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int i = item.getItemId();
		// An item id of -1 carries no row and falls through to super.
		if (i != -1) {
			switch (item.getGroupId()) {
			// Sound groups go straight to the storage check when system settings are writable,
			// otherwise through the settings screen first; the request code 50 result resumes
			// them.
			case 1:
				if (allowRingtone) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, i);
					} else {
						requestWriteSettingsPermission(1, i);
					}
				}
				handled = true;  				
				break;
			case 2:
				if (allowNotification) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, i);
					} else {
						requestWriteSettingsPermission(2, i);
					}
				}
				handled = true;  				
				break;
			case 3:
				if (allowAlarm) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, i);
					} else {
						requestWriteSettingsPermission(3, i);
					}
				}
				handled = true;  				
				break;
			case 4:
				if (allowShare) {
					String msg = "";	
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							msg = describeTrack(trackItem);
							if (msg.length() == 0) {
								String appTitle = AppUtils.getStationName(this, appLabelId);
								msg = getString(R.string.listening_to, appTitle);
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} 
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				handled = true;  
				break;
			case 6:  // track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(i);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						// Set before showDialog because onPrepareDialog reads it to start the
						// fetch.
						trackInfoItem = trackItem;
						showDialog(DIALOG_GET_TRACK_INFO);						
					}
				} 
				handled = true;
				break;
			case 11:  // download all and play
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(i);
					// Only cacheable, non-stream items download; without a bound cache service a
					// start-service intent carries the uri and the autoplay flag instead.
					if (trackItem != null && trackItem.isCacheable() && 
							!trackItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);       		
							intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				} 
				handled = true;
				break;
			case 12:  // download only
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(i);
					if (trackItem != null && trackItem.isCacheable() && 
							!trackItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);       		
							intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				} 
				handled = true;
				break;
			case 13:  // cancel
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					} 
				}
				handled = true;
				break;
			case 14:  // play track
				playTrack(i);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case 15: // play track
				playTrack(i);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case 16: // pause track
				// Pause and stop act only when the row is the current track of the list the player
				// is on.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
			        audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(service);
				}
				handled = true;
				break;
			case 17: // stop track
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
			        audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
				handled = true;
				break;
			case 18: // restart track
				// A row being played restarts from 0 and has its cache offset reset; any other row
				// only has its offset reset, and only when the cache service is bound. Rows are
				// redrawn when either happened.
				if (audioService != null && playlist != null) {
					boolean isTrackActive = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
					boolean listRedrawRequired = false;
					if (isTrackActive) {					
				        audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setOffset(playlist.getUri(i), 0);
						}
						listRedrawRequired = true;
					} else if (audioCacheService != null) {
						audioCacheService.setOffset(playlist.getUri(i), 0);
						listRedrawRequired = true;
					}
					if (listRedrawRequired) {
				    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();  
						}
					}
				}
				handled = true;
				break;
			case 19:  // delete
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(i);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(trackItem.uri);
						} else {
							Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);       		
							intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				} 
				handled = true;
				break;
			}							
		}
		if (!handled) {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Reconciles cache entries with the playlist off the main thread, reading everything through
	 * the activity field. With cleanup on, entries whose file vanished become unavailable; queued
	 * entries download when auto-download is on; stale PLAYING or STREAMING states drop to
	 * STOPPED; the playing row gets PLAYING, STREAMING or PAUSED. The loops check isCancelled, so
	 * onStop's cancel ends them early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		Audio275460 activity;
		@Override
		protected Object doInBackground(Object... args) {
			boolean updateList = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean checkCachedFiles = CacheSettings.isCleanupEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					boolean isTrackActive = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the player is on another list, isTrackActive is false and playingItem
					// is AudioItem.empty(), so no row is marked as playing.
					AudioItem playingItem = isTrackActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String fromUri = trackItem.uri;
							boolean matches = trackItem.isSameAs(playingItem);
							if (activity.audioCacheService.contains(fromUri)) {
								CacheItem cachedItem = activity.audioCacheService.getItem(fromUri);
								// With cleanup on, an entry whose cached file is gone is marked unavailable.
								if (cachedItem.available && checkCachedFiles && !activity.isCacheFilePresent(fromUri)) {
									activity.audioCacheService.setAvailable(fromUri, false);
									updateList = true;
								}
								CacheItem.CacheState state = cachedItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.download(trackItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isTrackActive || !matches)) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}
							if (isTrackActive && matches) {
								if (activity.audioService.isPlaying()) {
					        		if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										updateList = true;
					        		} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										updateList = true;
					        		}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				} else {  // no audioService
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String fromUri = trackItem.uri;
							if (activity.audioCacheService.contains(fromUri) && activity.audioCacheService.getItem(fromUri).available
									&& checkCachedFiles && !activity.isCacheFilePresent(fromUri)) {
								activity.audioCacheService.setAvailable(fromUri, false);
								updateList = true;
							} 
						}
					}
				}
			}
			// The flag tells onPostExecute whether any cache state changed and the rows need
			// redrawing.
			return new Boolean(updateList);
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task does not touch the views.
			if (!isCancelled()) {
				boolean updateList = ((Boolean)result).booleanValue();
				if (updateList && activity.recyclerView != null) {
			    	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();  
					}				
				}
			}
		}
	}
    
	/**
	 * The view is looked up on first use and cached; the text is silently dropped when the layout
	 * lacks it.
	 */
	private void setTotalTime(String msg) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(msg);
		} 
	}

	private void setCurrentTime(String msg) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(msg);
		} 
	}
	
	/**
	 * Pause shows only when playing and the player is on this list; otherwise play shows, so
	 * another list's playback leaves play visible here.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean showPause = false;
		if (isPlaying) {
			showPause = isCurrentPlaylistActive();
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE only applies the active tint; SEQUENTIAL, and any other value, restores the shuffle
	 * icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;				
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;				
			}
		}
	}

	/**
	 * valueOf never returns null, so the playlist and service fallbacks below are reached only if
	 * getSharedPreferences gives null; a missing key gives SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFERENCES_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));		
		} 
		if (shuffleMode == null) {
	        if (playlist != null) { 
	        	shuffleMode = playlist.shuffleMode;
	        } else if (audioService != null) {
	        	shuffleMode = audioService.getShuffleMode();
	        } else {
	        	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	        } 
		}
		return shuffleMode;
	}
	
	/**
	 * The local list is shuffled first; the service's list is shuffled only if its order then
	 * differs from the local one, or there is no local list. When both fields hold the same
	 * instance, hasSameOrder holds and it is not shuffled twice. The mode is then stored and a
	 * non-empty message toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msgString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
	    } 
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
	    } 
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (msgString != null && msgString.length() > 0) {
			showToast(msgString);
		}
	}
	
	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
	 * active tint; OFF, and any other value, shows the plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same lookup as getShuffleMode; a missing key gives OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFERENCES_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
	        if (playlist != null) {
	        	repeatMode = playlist.repeatMode;
	        } else if (audioService != null) {
	        	repeatMode = audioService.getRepeatMode();
	        } else {
	        	repeatMode = Playlist.RepeatMode.OFF;
	        }
		}
		return repeatMode;
	}
	
	/**
	 * Unlike shuffle, the service gets the mode through its own setter, and the local list's field
	 * is set separately.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msgString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (msgString != null && msgString.length() > 0) {
			showToast(msgString);
		}		
	}

	/**
	 * Records the pending action and asks for confirmation; OK opens the system write-settings
	 * screen for this package with request code 50, and any other button or a cancel clears the
	 * pending values.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				    intent.setData(Uri.parse("package:com.symelia.pikatperkutut.kututjuara"));
				    startActivityForResult(intent, 50);
				    break;
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}			
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * The same listener serves OK and Cancel, so listeners must tell them apart by the which
	 * argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();		
	}
    
    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String msg) {
    	if (msg != null && msg.length() > 0) {
	    	if (toast == null) {
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	if (toast != null) {
				toast.setText(msg);
				toast.show();		    	
	    	}
	    }
	}
	    
    private void setStatusText(String msg) {
    	statusText = msg;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(msg);
		}
    }
        	
    /**
     * Called when a track-info fetch ends: it clears the fetch state, and with null metadata posts
     * the error runnable. Otherwise, on the main thread, it drops the spinner, fills the fields
     * and opens the details dialog. The title gets the stream's song title after a blank line;
     * metadata is compared by reference with ShoutcastMetadata.empty(), and that empty object
     * leaves the stream section blank.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata track) {
    	trackInfoLoadTask = null;
    	trackInfoItem = null;
		if (handler != null && track == null) {
			handler.post(new Audio275460_TrackInfoErrorRunnable(this));
		} else if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String eol = System.getProperty("line.separator");
					if (track != null && track != ShoutcastMetadata.empty()) {
						if (track.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + track.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status is shown as online, then current and unique listeners,
						// peak, maximum and bitrate on separate lines.
						trackInfoShoutcast = ((track.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) +
							eol + getString(R.string.metadata_peak_listeners, track.peakListeners) + eol + getString(R.string.metadata_max_listeners, track.maxListeners) +
							eol + getString(R.string.metadata_bitrate, track.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";		
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadUrl(item.uri);
				}				
			});
		}
    }
    
    /**
     * Package-private static helpers that each clear one track-info field of the given activity.
     */
    static void clearTrackInfoTask(Audio275460 activity) {
    	activity.trackInfoLoadTask = null;
    }

    static void resetTrackInfoScroll(Audio275460 activity) {
    	activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoItem(Audio275460 activity) {
    	activity.trackInfoItem = null;
    }
    
    /**
     * Expands the refresh item's action view when the menu exists; otherwise flags the request so
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
    	if (refreshMenuItem != null) {
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    	} else {
    		startProgressWhenReady = true;
    	}	
    }
    
    /**
     * Also clears any deferred start, so a later menu creation does not show a stale spinner.
     */
    private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	}  
    	startProgressWhenReady = false;
    }

    /**
     * Builds an empty playlist carrying only the id, the stored modes and the owner class, puts it
     * in the manager's static slot, and sends the resource array ids and file name with a
     * save-after-expanding flag. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275460.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275460_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio275460/playlist_759582_672437_275460";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;  
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist currentPlaylist = builder.build();
		Audio275460_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275460_track_files);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275460_track_titles);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275460_track_descriptions);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275460_track_types);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275460_playlist.json");
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);	
		startRefreshAnimation();
	}		
}
