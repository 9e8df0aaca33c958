/*
 * An Android activity that shows a fixed list of audio tracks, drives a bound playback service and
 * a bound cache service, and mirrors their broadcasts in the seek bar, time labels, title and list
 * rows. onCreate either builds the playlist straight from resource arrays or asks the
 * playlist-manager service to load or expand it, and PlaylistManagerReceiver then installs the
 * result and syncs it into the playback service. onStart binds both services and registers three
 * receivers, and onStop saves, cancels the cache task, unbinds and unregisters them, so code
 * touching audioService or cacheService must cope with null or stale references outside that
 * window. Shuffle and repeat modes live in one shared-preferences file and are pushed into both
 * the activity's playlist and the service's. Setting a track as ringtone, notification or alarm
 * sound passes through a write-settings check and a storage permission request, with the pending
 * sound type and track index held in two fields until a result arrives.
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

import com.symelia.pikatperkutut.kututjuara.AudioService.PlaybackState;
import com.symelia.pikatperkutut.kututjuara.CacheItem.CacheState;
import com.symelia.pikatperkutut.kututjuara.Playlist.AdvanceReason;
import com.symelia.pikatperkutut.kututjuara.Playlist.PlaylistSource;
import com.symelia.pikatperkutut.kututjuara.Playlist.RepeatMode;
import com.symelia.pikatperkutut.kututjuara.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio275473 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	/**
	 * Bundle keys for the onSaveInstanceState and onCreate round trip; each value must be written
	 * and read under the same constant or it comes back as null, false or 0.
	 */
	private static final String LAST_BAD_URL_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playback broadcasts registered in onStart and turns them into seek bar, time,
	 * title, button and list updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped unless the service currently holds a playlist matching
			// this one, so playback started from another list does not move this screen's
			// controls.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.STATE");
				intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
				// parsePlaybackState returns null for a missing or unknown state name, and such a
				// broadcast is ignored.
				PlaybackState state = parsePlaybackState(stateStr);
				if (state == null)
					return;
				switch (state) {
				// A new track is starting: the title is refreshed, the pause button shown, and the
				// time label reset to 0:00 and forced visible because a pause blink may have left
				// it hidden.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseVisibility(true);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					// The seek bar reference is cleared in onStop, so it is looked up again here
					// before being reset.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseVisibility(false);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked on stop unless it already shows the no_track text, so
					// that message stays visible.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					// updateSeekBar also restarts the once-a-second progressUpdater chain, which
					// ends by itself whenever playback stops.
					updateSeekBar();
					updatePlayPauseVisibility(true);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseVisibility(false);
					// While paused, the blink timer repeatedly toggles the current-time label
					// through the runnable declared on blinkTask.
					if (blinkTask != null)
						blinkTask.start();
					break;
				default:
					break;
				}
				// Rows are redrawn after any state change so their play, pause or stop markers
				// follow the service; recyclerView is set in onCreate and is not null-checked
				// here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// updateSeekBar sets from getDuration.
					int pos = intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string; a non-empty text that
				// arrives while the service is stopped is replaced by "" unless the title
				// currently shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			} else if (!"com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED".equals(action)
					&& "com.symelia.pikatperkutut.kututjuara.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles results from the playlist-manager service started by startPlaylistLoad,
	 * expandPlaylist and savePlaylist, reading the resulting playlist from the manager's static
	 * holder rather than from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// playlist yet or is holding one that matches the playlist this activity had
				// before the load.
				boolean samePlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				// Modes are taken from preferences and forced onto the loaded playlist, so modes
				// stored in the saved file do not override the user's current choice.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio275473_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// This must run after playlist is replaced, because syncServicePlaylist
					// compares the service playlist with the playlist field, and before
					// refreshList so the adapter sees the restored current index.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written straight back through the manager's SAVE
					// action.
					savePlaylist();
					if (samePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// If the service is paused on this list, the time label starts blinking again.
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == PlaybackState.Paused) {
						if (blinkTask != null)
							blinkTask.start();
					}
				}
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved copy exists, so the list is rebuilt by expansion from the
				// resource arrays.
				expandPlaylist();
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same installation steps as PLAYLIST_LOADED but without a save here, since the
				// expand intent already asks the manager to save after expanding; the refresh
				// progress is hidden whether or not a playlist was obtained.
				boolean samePlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio275473_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (samePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String statusStr = intent
						.getStringExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS");
				PlaylistStatus status = parsePlaylistStatus(statusStr);
				if (status != null) {
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass started on each cache-service connection that reconciles every playlist
	 * entry's cache record with the disk and with the playback service, returning a Boolean that
	 * says whether the list must be redrawn; it reads the activity's fields from a worker thread.
	 */
	@SuppressWarnings("rawtypes")
	final class CacheStateUpdater extends AsyncTask {
		Audio275473 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheNeedsRedisplay = false;
			// With no playlist, or no cache service, the task does nothing and reports false; both
			// paths through this branch end with that value.
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null && activity.cacheService == null) {
					return new Boolean(cacheNeedsRedisplay);
				}
			} else {
				// The cleanup and auto-download settings are read once per pass, not once per
				// item.
				boolean checkCachedFiles = CacheSettings.isCleanupEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					// When the service plays a different list, currentItem is AudioItem.empty(),
					// and the later samePlaylist check keeps that placeholder from granting any
					// row a playing state.
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int n = 0; n < count; ++n) {
						// Checked per item so onStop's cancel(true) ends a long pass promptly.
						if (this.isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(n);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								boolean cacheAvailable = cacheItem.available;
								if (cacheAvailable) {
									// With cleanup enabled, an entry marked available whose file
									// has vanished is marked unavailable.
									if (checkCachedFiles && !activity.isCachedOnDisk(url)) {
										// The cache file is no longer on disk.
										activity.cacheService.setAvailable(url, false);
										cacheNeedsRedisplay = true;
									}
								}
								CacheState cacheState = cacheItem.state;
								// Entries waiting in QUEUED start downloading when auto-download
								// is on, but only for cacheable items that are not live streams.
								if (autoDownload && cacheState == CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream())
											activity.cacheService.download(item.uri, false, false);
									}
								} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									if (!samePlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(url, CacheState.STOPPED);
										cacheNeedsRedisplay = true;
									}
								}
							}
							// The current item takes STREAMING, PLAYING or PAUSED from the
							// service; a stopped service leaves its mark unchanged here.
							if (samePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheState.STREAMING);
										cacheNeedsRedisplay = true;
									} else {
										activity.cacheService.setStatus(url, CacheState.PLAYING);
										cacheNeedsRedisplay = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheState.PAUSED);
									cacheNeedsRedisplay = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the on-disk check runs; no downloads are
					// started and no play states change.
					int cacheCount = activity.playlist.size();
					for (int n = 0; n < cacheCount; ++n) {
						if (this.isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(n);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								boolean cacheAvailable = cacheItem.available;
								if (cacheAvailable) {
									if (checkCachedFiles && !activity.isCachedOnDisk(url)) {
										// The cache file is no longer on disk.
										activity.cacheService.setAvailable(url, false);
										cacheNeedsRedisplay = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(cacheNeedsRedisplay);
		}

		/**
		 * Runs on the UI thread; the redraw happens only if the pass was not cancelled and at
		 * least one entry changed. doInBackground always returns a non-null Boolean, so unboxing
		 * it is fine.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			{
				Boolean redisplay = (Boolean) result;
				if (!this.isCancelled()) {
					if (redisplay && activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Text shown by the track info dialog (id 2), filled by showTrackInfo, drawn in
	 * onPrepareDialog and carried across recreation through the bundle keys above.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; saved under
	 * GETTING_TRACK_INFO so a recreated activity knows a fetch was pending.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelled when dialog 3 is cancelled or the activity is destroyed,
	 * and cleared by showTrackInfo.
	 */
	TrackInfoLoader infoTask;
	/**
	 * Compared by isNewBadUrl and saved and restored with the instance state.
	 */
	volatile String lastBadUrl;

	/**
	 * Whether the track list needs expansion by the playlist manager; it decides whether onStop
	 * saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * True only for a fresh creation. Whichever of onServiceConnected or refreshList first sees it
	 * with both playlist and service present may start track 0, and then clears it so autoplay
	 * happens at most once.
	 */
	private boolean refreshOnStart;

	/**
	 * Lazily filled from AppUtils in onCreate; used for the station name in share text.
	 */
	int appLabelId = -1;

	private int toolbarColor;

	@SuppressWarnings("rawtypes")
	private CacheStateUpdater cacheTask;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Mirror of the title text set by setTrackTitle, saved in the bundle and compared with the
	 * no_track string.
	 */
	private String statusText;

	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu replays
	 * the request once the refresh item is available.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Null until the menu is created, and null when the refresh item is removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * May be replaced by the service's own instance when the two match, in which case this
	 * activity and the service share one object and its current index.
	 */
	private Playlist playlist;

	/**
	 * True while the track info dialog should be showing; cleared by its OK button or by
	 * cancelling it, and restored after recreation.
	 */
	boolean showingTrackInfo;

	@SuppressWarnings("unused")
	private CacheLoader cacheLink;

	private View trackInfoView;

	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy.
	 */
	private AudioService audioService;

	private Audio275473.AudioServiceReceiver playbackReceiver;

	/**
	 * True between cache-service connection and onStop or disconnection; prevents binding twice in
	 * onStart.
	 */
	private boolean cacheBound;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private AudioCacheService cacheService;

	/**
	 * Sound type awaiting permission (1 ringtone, 2 notification, 3 alarm) and the playlist index
	 * it applies to; -1 means nothing pending. The type also serves as the permission request
	 * code.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused so rapid taps replace its text instead of queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Default colors until applyThemeColors derives them from the toolbar theme or the swatch.
	 */
	private int accentColor = 0xdfffffff;

	private int inactiveColor = 0xdfffffff;

	private ImageButton playButton;

	/**
	 * serviceBinding is set before bindService so onStart does not bind again while a connection
	 * is pending; onStop clears both flags when it unbinds.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView titleView;

	private ImageButton pauseButton;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	// Toggles the current time display while playback is paused.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// The current flag is applied and then inverted, so successive calls alternate
				// between VISIBLE and INVISIBLE.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Posts itself through the seek bar every 1000 ms while the service reports playing, updating
	 * progress and the time label; the chain ends as soon as playback is not playing or the seek
	 * bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means the service has none; the label then shows 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}

	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio275473_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array, and reachability is checked with
		// the "material" key.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static boolean isFirstLaunch = true;

	/**
	 * Builds share text such as "Song (Band, Album)": title first, then artist, album and year in
	 * that order, each only if non-empty and comma-separated, in parentheses only if at least one
	 * is present. With no title the URI alone is used. The result is always passed through the
	 * listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = title + " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum)
							nowPlaying += ", " + album;
						if (hasYear)
							nowPlaying += ", " + year;
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear)
							nowPlaying += ", " + year;
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				} else
					nowPlaying = title;
				// The URL is appended after a space only for items whose isRemote() is true.
				if (item.isRemote()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					nowPlaying = item.uri;
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	/**
	 * Records the request as pending, then either applies it at once when storage writing is
	 * granted or asks for the permission, explaining first if the platform says a rationale is
	 * due. The direct request uses soundType as its request code so onRequestPermissionsResult can
	 * map it back.
	 */
	private void setSoundWithPermission(int soundType, int index) {
		pendingPermissionRequest = soundType;
		pendingPermissionItem = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Types 1 to 3 map to the RingtoneManager ringtone, notification and alarm types;
			// pending state is cleared after the attempt.
			switch (soundType) {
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
			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is read when the button is tapped, from the pending
							// field stored before the dialog opened.
							ActivityCompat.requestPermissions(Audio275473.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						soundType);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON copy; maxAge is passed in milliseconds, and
	 * onCreate and onRestart pass 86400000, which is 24 × 60 × 60 × 1000, or one day.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent loadIntent = new Intent(
				"com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.action.LOAD", null, this,
				Audio275473_PlaylistManager.class);
		loadIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME",
				"Audio275473_playlist.json");
		loadIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(loadIntent);
	}

	void clearTrackInfoTask() {
		infoTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearTrackInfoItem() {
		pendingItem = null;
	}

	/**
	 * Ends a track info fetch: pending state is cleared, a null track posts the failure runnable,
	 * and otherwise the info text is built and dialog 2 shown. Work is posted to the handler,
	 * which is created with the activity on the main thread, so this may be called from a
	 * background thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata track) {
		infoTask = null;
		pendingItem = null;
		if (handler != null && track == null) {
			handler.post(new TrackInfoFailedRunnable(this));
		} else if (handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio275473.this.removeDialog(3);
					// The empty metadata instance is compared by identity; it gives a title-only
					// dialog with an empty Shoutcast section, which onPrepareDialog hides.
					if (track != null && track != ShoutcastMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (track.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + track.getSongTitle();
						else
							trackInfoTitle = item.title;
						// A nonzero status shows as online; the listener counts and bitrate
						// follow, one per line.
						trackInfoShoutcast = (track.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + lineSeparator
								+ getString(R.string.metadata_current_listeners, track.currentListeners,
										track.uniqueListeners)
								+ lineSeparator + getString(R.string.metadata_peak_listeners, track.peakListeners)
								+ lineSeparator + getString(R.string.metadata_max_listeners, track.maxListeners)
								+ lineSeparator + getString(R.string.metadata_bitrate, track.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always reset to empty here, so their dialog
					// sections are hidden for info shown through this path.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolors the button with the accent and keeps its current drawable; SEQUENTIAL
	 * also resets the drawable and uses the inactive color.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton imageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SHUFFLE:
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The activity's playlist is reshuffled first. The service's copy is shuffled only when
	 * hasSameOrder() says it is not the same as ours, so a shared playlist is not shuffled twice.
	 */
	private void setShuffleMode(ShuffleMode mode, String messageText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
					servicePlaylist.shuffle();
		}
		updateShuffleIcon(mode);
		// Stored in the same preferences file that getShuffleMode reads; commit writes
		// synchronously, so the next getShuffleMode call sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0)
			showToast(messageText);

	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the repeat drawable and
	 * differ only by accent versus inactive color.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case ONE_TRACK:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, the service receives the mode through its own setter, then the local
	 * playlist, icon and preferences are updated and an optional toast is shown.
	 */
	private void setRepeatMode(RepeatMode mode, String messageText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0)
			showToast(messageText);
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		// Play hands the activity's playlist to the service and starts the service's play action
		// at the playlist's current index, or 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
				this.startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				this.startService(playIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(playIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this list, prev and next go to the service; otherwise
			// only the local selection moves and the list is redrawn.
			if (isPlaylistPlaying()) {
				Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				this.startService(playIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				this.startService(playIntent);
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	private void showToast(String messageText) {
		if (messageText != null && messageText.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(messageText);
				toast.show();
			}
		}
	}

	/**
	 * Receives the playback service from the binder's serviceRef. If the service already holds a
	 * non-empty playlist matching ours, ours is replaced by the service's instance so both share
	 * position; if it holds none or an empty one, ours is handed to it; a non-matching playlist is
	 * left alone. Autoplay is switched off in both handled cases.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceConnected = true;
			updateSeekBar();
			// A service found paused on connection restarts the time label blink.
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Paused) {
				if (blinkTask != null)
					blinkTask.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// First-start autoplay: track 0 plays when the service is stopped or paused on a
				// different list, and the flag is cleared either way. If the playlist is still
				// loading, this is skipped and refreshList handles it later.
				if (refreshOnStart) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
						playTrack(0);
					refreshOnStart = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceConnected = false;
		}
	};

	/**
	 * True whenever the service holds a playlist matching this one, whatever its playing state.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist());
	}

	/**
	 * valueOf throws IllegalArgumentException for unknown names; that and a null name both give
	 * null to the caller.
	 */
	private static PlaybackState parsePlaybackState(String name) {
		if (name == null)
			return null;
		try {
			return PlaybackState.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static PlaylistStatus parsePlaylistStatus(String name) {
		if (name == null)
			return null;
		try {
			return PlaylistStatus.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false,
	 * which hides the ringtone menu item and blocks ringtone setting.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks that the cache service's file path for the URL exists on disk; an empty or null URL,
	 * or no cache service, gives false.
	 */
	private boolean isCachedOnDisk(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the track it is on. Callers
	 * assign the playlist field first, so isSame compares the service's playlist with the loaded
	 * one. If the two are different objects that do not match, the method returns before touching
	 * the service.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.matches(loadedPlaylist)) {
						return;
					}
					int toItem = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if the item at that index is the
					// service's current item; otherwise the current item is looked up in the
					// loaded list first by item, then by URI, and -1 when there is none.
					if (toItem == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(toItem), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							toItem = loadedPlaylist.indexOf(audioItem);
							if (toItem == -1)
								toItem = loadedPlaylist.indexOf(audioItem.uri);
						} else {
							toItem = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded playlist's current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(toItem))
						loadedPlaylist.setCurrentIndex(toItem);
				}
				// The loaded copy takes the service's playback state so savePosition later writes
				// the right state.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Each connection queues loading of the cache index file and starts a new CacheStateUpdater
	 * bound to this activity.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.queueLoad("Audio275473_cache.dat");
			cacheTask = new CacheStateUpdater();
			cacheTask.activity = Audio275473.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLink = null;
		}
	};

	/**
	 * Seeds the manager's static current playlist with an empty playlist carrying this list's id,
	 * source, modes and owner, then asks the manager to fill it from the four resource arrays and
	 * save it afterwards. The refresh progress stays until the EXPANDED broadcast or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio275473_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio275473/playlist_759582_672437_275473";
		playlistBuilder.source = PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio275473_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio275473_track_files);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio275473_track_titles);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio275473_track_descriptions);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio275473_track_types);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME",
				"Audio275473_playlist.json");
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row index savePosition stored under "listIndex" (0 if none).
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio275473));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int value = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null)
					this.layoutManager.scrollToPosition(value);
			}
			// This is the other autoplay path, for when the list is built after the service
			// connects. It starts track 0 if the service is stopped, or paused on a
			// different playlist. The flag is cleared whether or not anything plays.
			if (refreshOnStart && playlist != null && audioService != null) {
				boolean samePlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaying)) {
					playTrack(0);
				}
				refreshOnStart = false;
			}
		}
	}

	/**
	 * The stored preference wins; the fallbacks of playlist, service, then OFF apply only if no
	 * preferences object is returned. valueOf throws for a stored name that is not a RepeatMode
	 * constant.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeStr);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeStr);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (NO_POSITION), plus
	 * the playlist's player state and current index, in this activity's own preferences rather
	 * than the shared mode file.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * The playlist travels to the manager through its static holder, so it must be set before the
	 * SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.action.SAVE", null, this,
				Audio275473_PlaylistManager.class);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME",
				"Audio275473_playlist.json");
		Audio275473_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * From API 23 (M) the user must grant write-settings access; earlier versions always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions from the adapter are ignored.
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each menu entry's group id encodes the action and its item id carries the playlist position;
	 * onContextItemSelected decodes both. Group 6 is track info, 1 to 3 sound types, 4 share.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		// Item id -1 carries no position, so the base class handles it.
		if (itemId != -1) {
			switch (item.getGroupId()) {
			case 1:
				// For groups 1 to 3, when settings can be written the break leaves the switch at
				// once; otherwise the write-settings request runs first and the sound is set after
				// onActivityResult.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, itemId);
						break;
					}
					requestWriteSettings(1, itemId);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, itemId);
						break;
					}
					requestWriteSettings(2, itemId);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, itemId);
						break;
					}
					requestWriteSettings(3, itemId);
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					// Share sends plain text built from the selected item, falling back to the
					// station name when the text is empty.
					Intent intent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, AppUtils.getStationName(this, appLabelId))
									: text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Track info stores the item and shows progress dialog 3; onPrepareDialog then
				// starts the actual fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Group 11 downloads a cacheable, non-live item with autoplay, through the bound
				// cache service when present or else by starting AudioCacheService with a DOWNLOAD
				// intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent(
									"com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Group 12 is the same download without autoplay; the break skips the intent path
				// once the bound service has taken it.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
							break;
						}
						Intent intent = new Intent(
								"com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			case 13:
				// Group 13 cancels a download and needs the bound cache service.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both start playback of the chosen track.
			case 14:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Groups 16 and 17 pause or stop only when the chosen row is the current track of
				// the playlist the service is playing.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Group 18 rewinds: the playing current item is sought to 0 and its cached offset
				// reset; any other item only has its offset reset, which needs the cache service,
				// and the list is redrawn only if something changed.
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setOffset(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setOffset(playlist.getUri(itemId), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Group 19 deletes the cached file, directly through the bound service or by a
				// DELETE intent when not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(audioItem.uri);
							break;
						}
						Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every group handled above reports the item as consumed; unknown groups went to the
			// base class.
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package; the screen is started with request code 50 so onActivityResult can resume the
	 * request.
	 */
	private void requestWriteSettings(int soundType, int num) {
		pendingPermissionRequest = soundType;
		pendingPermissionItem = num;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.symelia.pikatperkutut.kututjuara"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener and are told apart by the which argument; dismissing with
	 * back or outside touch runs the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Needs mounted external storage, a valid index, a non-live item and, for ringtones,
	 * telephony; each failure shows a toast. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type, and reports back by broadcast.
	 */
	private void setAsSound(final int n, final int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(n))
					item = playlist.getItem(n);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws, so callers must
	 * pass one of them.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Selects the track locally, then, if the adapter returns an item and the service is known,
	 * hands the playlist to the service and starts playback at that index. Nothing happens without
	 * an adapter item or a service.
	 */
	private void playTrack(final int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = adapter.getItem(index);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX", index);
				startService(intent);
				// updateSeekBar only refreshes the title while titleView is null, so clearing it
				// forces the new track's title to be shown.
				titleView = null;
				// If the service is not connected, the play intent is also used to bind it;
				// otherwise the seek bar is refreshed at once.
				if (!this.serviceConnected) {
					serviceBinding = true;
					this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view as the busy indicator, or, if the menu does not exist
	 * yet, records the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null)
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar each call and enables it only while the service holds this playlist.
	 * With a track loaded, max becomes the duration, the progress and both time labels are set,
	 * and the progress chain starts if playing; a seek listener is then installed that seeks only
	 * for user drags.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (this.titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					pos = audioService.getDuration();
					// A duration of -1 means unknown and shows as 0:00.
					if (pos != -1) {
						setTotalTime(TimeFormatter.format(pos));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying())
									audioService.seekTo(progress);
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
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Play and pause are shown exclusively: pause only while playing is true and the service holds
	 * this playlist, play otherwise.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean playlistIsPlaying = playing && isPlaylistPlaying();
		if (playButton == null)
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		if (playButton != null) {
			if (playlistIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playlistIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Also records the text in statusText, which is saved with the instance state and compared
	 * against no_track by the receivers.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: if access is now granted, the pending request
		// continues to the storage permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
					setSoundWithPermission(pendingPermissionRequest, pendingPermissionItem);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio275473_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own root id instead of receiving a
			// replacement.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) this.findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// recyclerView is used without a null check, so the layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelId == -1) {
			appLabelId = AppUtils.getAppLabelId(this);
		}

		boolean checkTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadUrl = savedInstanceState.getString(LAST_BAD_URL_KEY);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// True when a track info fetch was pending or the info dialog was showing before
			// recreation.
			checkTrackInfo = pendingItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Autoplay is allowed only when the activity starts fresh, not after recreation.
		refreshOnStart = savedInstanceState == null;
		if (!Audio275473_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio275473_track_types,
					R.array.Audio275473_track_files);
			// An expandable list is loaded from its saved JSON, accepted if under one day old
			// (86400000 ms), or with a max age of 0 when track info was pending or showing. A
			// non-expandable list is built synchronously from the resource arrays.
			if (playlistExpandable) {
				{
					needRefreshAction = true;
					startPlaylistLoad(!showingTrackInfo && !checkTrackInfo ? 86400000L : 0L);
				}
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio275473/playlist_759582_672437_275473";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
						R.array.Audio275473_track_files, R.array.Audio275473_track_titles,
						R.array.Audio275473_track_descriptions, R.array.Audio275473_track_types);
				PlaylistSource source = PlaylistSource.AUTOMATIC;
				resourceBuilder.source = source;
				ShuffleMode shuffleMode = getShuffleMode();
				resourceBuilder.shuffleMode = shuffleMode;
				RepeatMode repeatMode = getRepeatMode();
				resourceBuilder.repeatMode = repeatMode;
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is already loading, expandability is recomputed only on a fresh
			// start, since a recreated activity restored it from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio275473_track_types, R.array.Audio275473_track_files);
			}
			if (Audio275473_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * With -1 the accent comes from the toolbar theme's text color, otherwise from the argument;
	 * the inactive color starts as the accent and is derived from the theme when one resolves.
	 * Transport controls and time labels take the accent, while shuffle and repeat take the
	 * inactive color until their update methods recolor them.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int tabLayoutThemeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (tabLayoutThemeId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, tabLayoutThemeId));
			}
		} else
			accentColor = color;
		inactiveColor = accentColor;
		int tabLayoutThemeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if (tabLayoutThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, tabLayoutThemeId),
					accentColor);
		}
		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);
		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		// A color of -1 leaves the controls background unchanged; the accent is applied
		// regardless.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * Dialog 3 is the indeterminate progress shown while fetching track info; cancelling it
	 * cancels the fetch and removes the dialog so it is rebuilt next time. Dialog 2 is the track
	 * info view, created once, kept in trackInfoView and filled in onPrepareDialog each time it is
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		case 2:
			final LayoutInflater factory = LayoutInflater.from(this);
			final View view = factory.inflate(R.layout.audio_track_info, null);
			trackInfoView = view;
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(view)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is forced into the toolbar when enabled, and refresh is kept only for lists that
		// need it, replaying any progress requested before the menu existed.
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Cancels an info fetch still running and drops the service reference.
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isResolved = false;

		switch (item.getItemId()) {

		// This item only ever shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			isResolved = true;
			break;

		// The shuffle items leave isResolved false, so the base class also sees them.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		// The repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			else
				break;
			isResolved = true;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			else
				break;
			isResolved = true;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(RepeatMode.OFF, null);
			else
				break;
			isResolved = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expansion so refreshList can restore it.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			isResolved = true;
			break;

		case R.id.share:
			String text = "";
			// Share text prefers the service's now-playing text, followed by the URI for remote
			// items; without a loaded track it is built from the local current item, and an empty
			// result falls back to the station name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
			} else {
				if (playlist != null && (playlist.getCurrentIndex() != -1)) {
					text = buildNowPlayingText(this.playlist.getCurrentItem());
				}
			}
			if (text.length() == 0)
				text = getString(R.string.listening_to,
						AppUtils.getStationName(this, appLabelId));
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(intent);
			isResolved = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(playIntent);
			}
			isResolved = true;
			break;

		default:
			break;
		}

		return isResolved || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Saving here keeps the list position even if the activity is later killed without onStop.
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (heading, rule line, text) is shown only when its text is non-empty; a
		// missing title shows track_has_no_title instead.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				View view = trackInfoView;
				TextView textView = (TextView) view.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				View divider = view.findViewById(R.id.artist_heading);
				View line = view.findViewById(R.id.artist_line);
				textView = (TextView) view.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				divider = view.findViewById(R.id.album_heading);
				line = view.findViewById(R.id.album_line);
				textView = (TextView) view.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				divider = view.findViewById(R.id.year_heading);
				line = view.findViewById(R.id.year_line);
				textView = (TextView) view.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				divider = view.findViewById(R.id.shoutcast_heading);
				line = view.findViewById(R.id.shoutcast_line);
				textView = (TextView) view.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				divider = view.findViewById(R.id.description_heading);
				line = view.findViewById(R.id.description_line);
				textView = (TextView) view.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog's layout, otherwise
							// the restored offset would apply to an unmeasured view.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Dialog 3 is being shown, so the fetch for pendingItem starts now; with no pending
			// item the dialog is removed again through the handler.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live URL whose last fetch returned no track is stored in lastBadUrl. It
					// is not fetched again, and empty info is shown at once.
					if (isNewBadUrl(item.uri)) {
						pendingItem = item;
						HtmlFetchTask task = new HtmlFetchTask(new ShowTrackInfoFetchCallback(this, item));
						infoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoListener listener = new ShowTrackInfoListener(this, item);
					// Bundled assets are read through a file descriptor from the app's assets,
					// with the playlist folder prefixed when set; other items use
					// MetadataFetchTask on the URI.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String url = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// With folder "tracks" and URI "a.mp3", the asset path becomes
								// "tracks/a.mp3".
								url = folder + "/" + url;
							}
							task.execute(this.getAssets().openFd(url));
						} catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						MetadataFetchTask task = new MetadataFetchTask(listener);
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the modes currently stored in
		// preferences.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem shuffleItem = subMenu.findItem(
						getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatItem = subMenu.findItem(id);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the sound types set in setSoundWithPermission; on a grant the
		// pending item is set as that sound. Pending state is cleared afterwards whether or not
		// the grant succeeded.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists reload on restart: EXPANDED re-runs expansion, SAVED reloads the
		// saved copy if under one day old, and other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio275473_PlaylistManager.readStatus(this);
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
	}

	/**
	 * True for any non-null URL that differs from lastBadUrl; while lastBadUrl is null, every
	 * non-null URL counts as new.
	 */
	private boolean isNewBadUrl(String url) {
		boolean newBad7 = url != null && !url.equals(lastBadUrl);
		return newBad7;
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

	/**
	 * The info dialog's scroll offset is captured only while it is showing; the other fields are
	 * written every time, nulls included.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		savedInstanceState.putString(LAST_BAD_URL_KEY, lastBadUrl);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);

	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the playback service with its START action unless already connected or binding,
		// then the cache service, then registers each receiver once, guarded by null checks that
		// onStop resets.
		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.symelia.pikatperkutut.kututjuara.audio.action.START", null, this,
					AudioService.class);
			playIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
			this.bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (playbackReceiver == null) {
			IntentFilter filter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.ERROR");
			// Filters have to include the category DEFAULT.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playbackReceiver = new AudioServiceReceiver();
			if (playbackReceiver != null) {
				this.registerReceiver(playbackReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275473.PlaylistManager.broadcast.ERROR");

			// Filters have to include the category DEFAULT.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				this.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the controls in case the service state changed while the activity was stopped.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are saved on stop unless the manager is already saving.
		if (playlistExpandable) {
			if (!Audio275473_PlaylistManager.isSaving(this))
				savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding clears both flags so the next onStart binds again; audioService itself is left
		// set.
		if (serviceConnected) {
			unbindService(playbackConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (playbackReceiver != null) {
			unregisterReceiver(playbackReceiver);
			playbackReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so the next lookups find the views again after restart.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the layout that the base class installs.
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

}
