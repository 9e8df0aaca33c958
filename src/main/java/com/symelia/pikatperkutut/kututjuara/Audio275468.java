/*
 * Shows one fixed playlist of audio tracks in a list, with music controls that drive a bound
 * playback service through start intents and follow it through broadcasts. onStart binds the
 * playback and cache services and registers three receivers. onStop saves, cancels, unbinds and
 * unregisters in turn. The activity keeps its own Playlist instance. It builds that list straight
 * from resource arrays, or, when the resources are expandable, has a playlist manager service load
 * or expand it and report back by broadcast. The list is handed to the service whenever playback
 * starts or a reload arrives. Shuffle and repeat modes live in shared preferences and are copied
 * onto both playlists. Row context menus set ringtones through a chain of permission steps, share
 * text, open a track info dialog fed by background fetch tasks, or manage cache entries.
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
import android.graphics.drawable.Drawable;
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
 * Acts as the click listener for every music control button and as the row click and row context
 * menu listener of PlaylistAdapter. Button clicks are sorted by view id in onClick, and context
 * menu picks are sorted by group id in onContextItemSelected.
 */
public class Audio275468 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	private static boolean startupEnabled = true;

	@Override
	protected String getActivityTypeForAnalytics() {
		// The fixed type string that getEventName also lower-cases into its event name.
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio275468_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 means the label has not been looked up yet. onCreate fills it once from AppUtils, and
	 * share text falls back to the station name built from it when it has nothing better to say.
	 */
	int appLabelId = -1;

	// background color of the music controls, taken from the toolbar swatch
	private int toolbarColor;

	// request codes for retry
	private int pendingRequestCode = -1;
	/**
	 * Both stay -1 while nothing is pending. The request code picks the sound type (1 ringtone, 2
	 * notification, 3 alarm) and pendingPosition holds the playlist position. Every path that
	 * completes, is declined or is cancelled resets both.
	 */
	private int pendingPosition = -1;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the static ParentChecker shared by all instances, with the
		// fixed key "material".
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * Used by refreshList to restore the saved scroll row and by savePlaybackState to record the
	 * first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Assumed present in the layout. onCreate calls methods on it without a null check, and
	 * playTrack and the receivers read its adapter.
	 */
	protected RecyclerView recyclerView;

	// our fields
	private Playlist playlist; // we keep this instance, even after the service
								// stops, so that we can re-create the service's
								// playlist if it gets killed
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set only by cacheConnection. It stays null until the cache service connects, so every use
	 * checks it first or falls back to sending an intent.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set only by playbackConnection and cleared in onDestroy. Many paths test it for null before
	 * sending play, pause or stop intents to the service class.
	 */
	private AudioService audioService;
	/**
	 * Runs when the bind from onStart or playTrack completes. It shows the seek state, then
	 * reconciles our playlist with the one the service already holds, and may start the first
	 * track on a fresh launch.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service through serviceRef, and get() is read once here into
			// the field.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// set available track display
			updateSeekBar();
			// A service that is already paused gets the same blinking time display that a Paused
			// broadcast would start.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null)
					blinkTask.start();
			}

			// Hand our playlist to the service if it has none; otherwise take
			// over the service's playlist when it matches ours.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none, so ours is handed over with start
				// index 0 and autoplay off. Example: a freshly started service with a size-0 list
				// receives our list and plays nothing yet.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					// update our playlist from playback service
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// The adapter is pointed at the service's instance, so the rows show the
					// service's current index.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// initialLoad is true only when onCreate ran without saved state. It is cleared
				// here or in refreshList, whichever first runs with both a playlist and a service,
				// so the first track can autostart at most once per fresh launch.
				if (initialLoad) {
					boolean isSamePlaylist = playlist
							.matches(audioService.getPlaylist());
					// Autoplay starts when the service is stopped, or when it is paused on a
					// different playlist. A service paused on this same playlist stays paused.
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isSamePlaylist)) {
						playTrack(0); // play first track
					}
					initialLoad = false;
				}
			}

			// The indicators are redrawn from the stored preferences rather than from the
			// service's playlist.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		// this is only called when the service unexpectedly stops
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// With serviceBound false, the next playTrack call binds again. onStart does not
			// rebind here, because serviceStarted is still true.
			serviceBound = false;
		}
	};

	/**
	 * Once connected, it tells the cache service which cache file to load and starts a new
	 * CacheSyncTask to reconcile cache entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// tell the cache which file belongs to this activity
			audioCacheService.queueLoad("Audio275468_cache.dat");
			// The task gets its activity reference before execute, because doInBackground reads
			// the playlist and both services through it. onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio275468.this;
			cacheSyncTask.execute();
		}

		// this is only called when the service unexpectedly stops
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Tells onStart whether to bind the cache service and onStop whether to unbind it.
	 */
	private boolean cacheServiceBound;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * True when the track resources can be expanded by the playlist manager. It picks the loading
	 * path in onCreate, gates the save in onStop and the reload in onRestart, and is carried
	 * through instance state.
	 */
	private boolean playlistExpandable;

	// dynamic view fields
	private int activeColor = -536870913;
	/**
	 * Both colors start at the same fixed value and are replaced by applyThemeColor, which runs at
	 * the end of onCreate and again when the toolbar swatch is ready. The shuffle and repeat
	 * indicators read them on each redraw.
	 */
	private int inactiveColor = -536870913;

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one
	 * already showing instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * True between a completed connection and onStop or an unexpected disconnect. playTrack binds
	 * only while it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bind so onStart does not bind a second time while a bind is pending. onStop
	 * resets it together with serviceBound.
	 */
	private boolean serviceStarted = false;
	private CacheLoader cacheTask;

	/**
	 * Lower-casing the type gives the name "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each of these four flags gates both adding its row context menu entry and acting on that
	 * entry in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item is kept and shown as an
	 * action, or removed.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * Null until the options menu is built, and null when that menu has no refresh action.
	 * showRefreshItem then defers its progress through startProgressWhenReady.
	 */
	private MenuItem refreshItem;

	/**
	 * Decides whether a connection or refreshList may autostart the first track.
	 */
	private boolean initialLoad;
	/**
	 * Filled from the default display's rotation in onCreate.
	 */
	private int displayRotation = -1;

	// set while the activity is being retained across a configuration change
	private boolean retainedInstance;

	// whether the refresh action is shown, and whether its progress should
	// start as soon as the action item exists
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;

	/**
	 * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces ours,
	 * takes the stored modes, is passed on to the service and redrawn. A not-loaded result falls
	 * back to expanding, and an expanding error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// wasPlayingThis is worked out below before playlist is replaced, so it compares the
			// service against the old list. A service whose playlist is null also counts as
			// playing this one.
			String action = intent.getAction();

			// remember whether the service is playing this list
			boolean wasPlayingThis = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(
							playlist));

			// The action strings here must match the filter built in onStart, or the broadcast
			// never arrives.
			if ("com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// The stored modes are stamped onto the loaded playlist, so the user's saved
				// shuffle and repeat choice wins over whatever the loaded file held.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The manager passes the playlist through its static current-playlist slot, not
				// through the intent. A null result leaves everything unchanged.
				Playlist updatedPlaylist = Audio275468_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is updated before the list is redrawn, so the service can keep
					// its current track and state in the reloaded list.
					restoreServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The loaded list is sent straight back to the manager to be saved.
					savePlaylist();
					if (wasPlayingThis) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						if (isPlayingThisPlaylist()
								&& audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null)
								blinkTask.start();
						}
					}
				}
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With nothing to load, the resources are expanded instead. expandPlaylist shows
				// the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
				// it.
				expandPlaylist();
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as the loaded case, but without a save, because the expand request
				// already set the manager's save-after-expanding flag.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist updatedPlaylist = Audio275468_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					restoreServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (wasPlayingThis) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The progress is hidden whether or not an expanded playlist arrived.
				hideRefreshItem();
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// no action
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status arrives as an enum constant name. valueOf throws
				// IllegalArgumentException for a name that matches no PlaylistStatus constant.
				String statusExtra = intent
						.getStringExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusExtra);
					// Only ERROR_EXPANDING has an effect: it stops the refresh progress. Every
					// other status is ignored.
					switch (status) {

					case ERROR_EXPANDING: {
						hideRefreshItem();
						break;
					}

					default:
						break;
					}
				}
			}
		}
	}

	// hands a reloaded playlist to the service, keeping its current track and state
	private void restoreServicePlaylist(Playlist updatedPlaylist) {
		// When the service is playing a list that matches the update, the playing track's index is
		// looked up in the updated list so the service keeps its place. Example: the service sits
		// on index 4, whose item is at index 6 after a reload, so the updated list gets current
		// index 6.
		if (audioService != null && updatedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// The index is carried over only when isSame reports a different list. If the
				// service's list does not match the update at all, the method returns early and
				// the service keeps its own list.
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.matches(updatedPlaylist))
						return;
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only while it still points to the service's
					// current item. Otherwise that item is looked up in the updated list, first as
					// an item and then by its uri. -1 means it was not found.
					if (currentTrack == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
									audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService
								.getCurrentItem();
						if (currentTrackItem != null) {
							currentTrack = updatedPlaylist
									.indexOf(currentTrackItem);
							if (currentTrack == -1)
								currentTrack = updatedPlaylist
										.indexOf(currentTrackItem.uri);
						} else
							currentTrack = -1;
					}
					// An invalid index such as -1 leaves the updated list's own current index as
					// it was.
					if (updatedPlaylist.isValidIndex(currentTrack))
						updatedPlaylist.setCurrentIndex(currentTrack);
				}
				// The service's playback state is copied onto the new list, so the state saved
				// later by savePlaybackState stays accurate.
				updatedPlaylist.playerState = audioService.getState(); // keep state
			}
			// This runs even when the service had no playlist, so the reloaded list becomes the
			// service's list in both cases.
			audioService.setPlaylist(updatedPlaylist);
			audioService.startIndex = 0;
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Updates the controls from the service's broadcasts. Every message is ignored unless the
	 * service's playlist matches ours, so a different playlist playing elsewhere leaves this
	 * screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ignore these messages if we aren't playing the active playlist
			if (isPlayingThisPlaylist()) {
				if ("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED".equals(action)) {
					String newState = intent
							.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.STATE");
					intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
					// The state arrives as a constant name. A missing extra makes valueOf throw
					// NullPointerException, and an unknown name makes it throw
					// IllegalArgumentException.
					switch (AudioService.PlaybackState.valueOf(newState)) {
					// A new track is being prepared: the title takes the service's now-playing
					// text, the pause button shows, blinking stops with the time left visible, and
					// the seek position and time reset to zero.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// updateSeekBar sets the new maximum and starts the one-second progressUpdater
					// loop while the service reports that it is playing.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows the play button and starts the blinking time display.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null)
							blinkTask.start();
						break;

					// seekBar may have been cleared in onStop, so it is looked up again before
					// being reset. The title is then blanked unless it already shows the no-track
					// text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// clear transport state
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;

					default:
						break;
					}

					// Every state change redraws all rows so they reflect the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						// The service pushes the position directly, and the same value drives both
						// the seek bar and the formatted current time.
						int position = intent.getIntExtra(
								"com.symelia.pikatperkutut.kututjuara.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String status = intent
							.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. While the service is stopped, new
					// text is blanked if the title already shows something other than no-track.
					// Example: the title reads a song name, playback stops, a new text arrives,
					// and the title becomes empty.
					if (status == null || status.length() == 0) {
						status = getString(R.string.no_track);
					} else if (audioService != null) {
						AudioService.PlaybackState audioPlaybackState = audioService
								.getState();
						if (audioPlaybackState == AudioService.PlaybackState.Stopped) {
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track)))
								status = "";
						}
					}
					setTitleText(status);
				} else if ("com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED"
						.equals(action)) {
					// no action
				} else if ("com.symelia.pikatperkutut.kututjuara.broadcast.ERROR".equals(action)) {
					// show most recent error message
					String errorMessage = intent
							.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTitleText(errorMessage);
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// do nothing for now
			} else if ("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR".equals(action)) {
				// do nothing for now
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Compared against a live stream's uri in isNewBadUrl, which decides whether its metadata is
	 * fetched. It is carried through instance state under "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * The track whose info is wanted. It is set before showDialog(3), read in onPrepareDialog to
	 * start the fetch, and cleared when the result arrives, the fetch fails or is cancelled, or in
	 * onDestroy. It is parcelled into instance state while set.
	 */
	AudioItem pendingInfoItem;
	/**
	 * True from showTrackInfoDialog until the info dialog's OK button or a cancel.
	 * onSaveInstanceState uses it to decide whether to keep the scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * Created on the thread that builds the activity, so everything posted to it runs on that
	 * thread's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * This and the trackInfo strings below hold what dialog 2 shows. showTrackInfoDialog fills
	 * them, onPrepareDialog reads them, and they go through instance state so a recreated dialog
	 * shows the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running fetch task. It is cancelled by cancelling the progress dialog and by onDestroy.
	 */
	TrackInfoLoader infoLoadTask;
	/**
	 * Inflated once in onCreateDialog(2) and kept, so onPrepareDialog and onSaveInstanceState can
	 * reach its views.
	 */
	private View trackInfoView;

	void clearTrackInfoTask() {
		infoLoadTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearTrackInfoItem() {
		pendingInfoItem = null;
	}

	/**
	 * Both results are posted to the handler. A null metadata posts the error runnable. Anything
	 * else, including ShoutcastMetadata.empty(), removes progress dialog 3 and shows info dialog 2
	 * with fresh field values.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastMetadata metadata) {
		// now that it has been fetched, we clear the
		// task and item references
		infoLoadTask = null;
		pendingInfoItem = null;

		if (handler != null && metadata == null) {
			handler.post(new Audio275468_TrackInfoErrorRunnable(this));
		} else if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// ShoutcastMetadata.empty() is compared by identity and means no metadata.
					if (metadata != null && metadata != ShoutcastMetadata.empty()) {
						// has shoutcast metadata
						String lineSeparator = System
								.getProperty("line.separator");
						// A non-empty stream song title is appended after two line separators.
						// Example: item title "Radio" and song title "Tune" give "Radio", a blank
						// line, then "Tune".
						if (metadata.getSongTitle().length() > 0) {
							// has stream title that we can add to track
							// title
							trackInfoTitle = item.title
									+ lineSeparator
									+ lineSeparator + metadata.getSongTitle();
						} else
							// has no stream title
							trackInfoTitle = item.title;
						// A non-zero status is shown as online.
						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners)
								+ lineSeparator
								+ getString(
										R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ lineSeparator
								+ getString(
										R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides their sections.
					// The description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result always opens at the top. Only a recreated dialog restores a
					// saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * A null string is never new. Any other string is new when it differs from lastBadUrl.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Dismissing by
	 * back or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is on our playlist. Example: playing true but a different playlist shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// only show the pause button for the active playlist
		boolean showPauseButton = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts. Remote items get their uri
	 * appended after a space, and an item with no title falls back to its uri. Example: title
	 * "Song", empty album, artist "Ann", year "1999" gives "Song (Ann, 1999)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		// add extended track information
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean shouldAddAlbum = album != null
						&& album.length() > 0;
				boolean shouldAddArtist = artist != null
						&& artist.length() > 0;
				boolean shouldAddYear = year != null
						&& year.length() > 0;
				// The parentheses are added only when at least one extra field is non-empty.
				// Otherwise the plain title is used.
				if (shouldAddAlbum || shouldAddArtist || shouldAddYear) {
					result = title + " (";
					if (shouldAddAlbum) {
						result += album;
						if (shouldAddArtist)
							result += ", " + artist;
						if (shouldAddYear)
							result += ", " + year;
					} else if (shouldAddArtist) {
						result += artist;
						if (shouldAddYear)
							result += ", " + year;
					} else if (shouldAddYear)
						result += year;
					result += ")";
				} else
					// just show non-null title
					result = title;
				// For a remote item the uri is appended, so shared text carries a link to the
				// stream.
				if (item.isRemote()) {
					if (result.length() > 0)
						result += " ";
					result += item.uri;
				}
			} else {
				// no title
				String url = item.uri;
				// With no title and no uri the result stays "", and null or empty items end up the
				// same way.
				if (url != null && url.length() > 0)
					result = item.uri;
			}
		}

		// Every result, even "", is formatted into the listening_to string resource.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Stores the pending code and position first, because the rationale dialog and
	 * onRequestPermissionsResult read them later. When storage permission is already granted it
	 * sets the sound at once and clears both.
	 */
	private void requestSaveAction(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;

		// The sound file is written to external storage, so WRITE_EXTERNAL_STORAGE is needed
		// before SetRingtoneService is started.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain first, then request the permission if the user agrees
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								// The request is sent with pendingRequestCode as its request code,
								// so the result comes back under the same 1, 2 or 3 that
								// onRequestPermissionsResult switches on.
								case DialogInterface.BUTTON_POSITIVE:
									// Yes button clicked
									ActivityCompat
											.requestPermissions(
													Audio275468.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// No button clicked
									pendingRequestCode = -1;
									pendingPosition = -1;
									break;
								}
							}
						},

						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// should already have permission
			switch (requestCode) {
			// The codes 1, 2 and 3 are also the group ids of the matching row context menu
			// entries.
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			// Clearing both here leaves nothing pending once the sound has been handled in place.
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file if it is younger than maxAge
	 * milliseconds. PlaylistManagerReceiver handles the loaded and not-loaded outcomes.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.action.LOAD", null,
				Audio275468.this, Audio275468_PlaylistManager.class);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME",
				"Audio275468_playlist.json");
		// A maxAge of 0 is passed from onCreate while track info is showing or pending, and
		// 86400000 (24 hours) otherwise.
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * SHUFFLE only re-tints, keeping the drawable already in place. Every other mode resets the
	 * shuffle icon and applies the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (mode) {
			case SEQUENTIAL: {
				Drawable drawable = getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp);
				view.setImageDrawable(drawable);
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			// This case sets no drawable, so the icon is the one from the layout or from an
			// earlier non-shuffle redraw.
			case SHUFFLE:
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				Drawable drawable = getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp);
				view.setImageDrawable(drawable);
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to our playlist and the service's, redraws the indicator, stores the mode
	 * under PLAYLIST_MODE, and shows the toast if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// The service list is shuffled only when its order differs from ours, or when we have
		// none. When the service holds our own instance, it is shuffled just once above and both
		// stay in the same order.
		Playlist servicePlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist
							.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.symelia.pikatperkutut.kututjuara.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						mode.name());
				// commit writes synchronously, so loadShuffleMode reads the new mode on the next
				// click or menu preparation.
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * ONE_TRACK shows the repeat-one icon, and ALL_TRACKS the plain repeat icon. Both take the
	 * active tint, while OFF and any other value get the plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case OFF:
				Drawable drawable = getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(drawable);
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// The drawable variable declared in the OFF case stays in scope for the later cases of
			// the same switch block.
			case ONE_TRACK:
				drawable = getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp);
				view.setImageDrawable(drawable);
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				drawable = getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(drawable);
				view.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

				break;
			default:
				drawable = getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(drawable);
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, repeat is passed to the service through setRepeatMode rather than set on the
	 * service's playlist. It is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		// save repeat mode to both playlists
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.symelia.pikatperkutut.kututjuara.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * Stores the pending code and position, then asks the user whether to open the system page for
	 * writing settings. onActivityResult with code 50 continues the flow. Declining or cancelling
	 * clears the pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;

		// ask the user to allow writing system settings
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Yes button clicked
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the write-settings page for this app
							// specifically.
							intent.setData(Uri
									.parse("package:com.symelia.pikatperkutut.kututjuara"));

							// Request code 50 is the one onActivityResult checks.
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// No button clicked
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}
					}
				},

				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Before API 23 (Marshmallow) writing system settings needs no runtime grant, so this reports
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * Reports whether the device can take calls. It hides the ringtone menu entry and refuses the
	 * ringtone type in setAsSound when false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as a
		// device without it.
		return telephonyManager == null
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Coming back from the write-settings page with the grant retries requestSaveAction, which
	 * then handles the storage permission. Without the grant the pair is dropped. Other request
	 * codes go only to super.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		case 50:
			// check write settings permission
			if (canWriteSettings()) {
				// Both values must still be set, since a decline or cancel in either dialog resets
				// them to -1.
				if (pendingRequestCode != -1 && pendingPosition != -1)
					requestSaveAction(pendingRequestCode,
							pendingPosition);
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * null and empty messages are ignored, which lets setShuffleMode and setRepeatMode pass null
	 * to stay silent.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast starts with empty text and is filled below, so one instance serves every
			// message.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * -1 means no color was given: the active color is then taken from the toolbar theme's text
	 * color. The inactive color is derived from the active one and the same theme. Play, pause,
	 * prev, next, the title and the time texts take the active color, while shuffle and repeat
	 * start inactive.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			// no color given, derive one with reasonable contrast from the
			// toolbar theme background
			int themeId = ThemeUtils.resolveThemeResource(this,
					R.attr.toolbar_theme);
			// If the theme attribute does not resolve, activeColor keeps its previous value.
			if (themeId != 0) {
				Resources.Theme toolbarTheme = ThemeUtils.getTheme(this,
						themeId);
				activeColor = ThemeUtils.getTextColor(toolbarTheme);
			}
		} else
			activeColor = color;
		// always start with active color
		inactiveColor = activeColor;

		// derive the inactive color from the theme background
		int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		// inactiveColor equals activeColor unless the toolbar theme resolves.
		if (themeId != 0) {
			Resources.Theme toolbarTheme = ThemeUtils.getTheme(this, themeId);
			inactiveColor = ThemeUtils.getInactiveColor(toolbarTheme,
					activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(activeColor);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView trackTime = (TextView) findViewById(R.id.time_total);
		if (trackTime != null)
			trackTime.setTextColor(activeColor);
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages. Callers pass only the three
	 * types handled here.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String ringtoneName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneName = getString(R.string.alarm_sound);
			break;
		default:
			// Any other type throws, so a new sound type must be added here as well as in
			// setAsSound's callers.
			throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}
		return ringtoneName;
	}

	/**
	 * The checks run in order: storage mounted, playlist present, a valid item, not a live stream,
	 * and, for ringtones, telephony. When all pass, SetRingtoneService is started with the item,
	 * the playlist folder and the type. Each failure shows a long toast instead.
	 */
	private void setAsSound(int position, int ringtoneType) {
		// the sound file is written to external storage
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					// Live streams have no fixed file to copy, so all three sound types are
					// refused for them.
					if (item.type.isLiveStream())
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
					else if (!hasTelephony()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The folder is sent along with the item, so the service can locate the
						// item inside the playlist's folder.
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Marks the row as current first, so the list highlights it even when nothing can play. The
	 * item comes from the adapter, so nothing is sent before refreshList has set one. It also
	 * needs a connected service.
	 */
	private void playTrack(int position) {
		// flag current track so we highlight it in the list
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// An adapter is expected whenever the list has been shown. With none, the item is null and
		// only the current index changes.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = (adapter != null) ? adapter
				.getItem(position) : null;
		if (item != null && audioService != null) {
			// put the playlist directly into the service
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing titleView makes the next updateSeekBar fill the title from the service's
			// now-playing text.
			titleView = null;

			// If the service is not bound, the play intent is reused for binding. Its connection
			// callback then runs updateSeekBar.
			if (!serviceBound) {
				serviceStarted = true;
				// if not bound to music service, bind to it
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The cache service maps the uri to a local path, and the file on disk is what counts. A null
	 * service, a null path or an empty path gives false.
	 */
	private boolean isCachedFileExists(String path) {
		return audioCacheService != null && path != null
				&& path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Runs off the main thread to reconcile cache entries with the playlist. It marks entries
	 * unavailable when cleanup is on and their file is gone, requeues queued downloads when
	 * auto-download is on, and corrects playing, streaming and paused states against the service.
	 * It returns whether anything changed, so the list can be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Assigned before execute by cacheConnection. The task reaches the playlist and both
		 * services through this reference.
		 */
		Audio275468 activity;

		@Override
		protected final Object doInBackground(Object[] items) {
			boolean updateNeeded;

			// Without a playlist or cache service there is nothing to reconcile, and the result is
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean checkCachedFiles = CacheSettings
						.isCleanupEnabled();
				boolean autoDownload = CacheSettings
						.isAutoDownload();
				if (activity.audioService != null) {
					boolean isLoadedOnService = activity.playlist
							.matches(activity.audioService.getPlaylist());
					// When the service is on a different list, the empty item is compared instead
					// of a service item.
					AudioItem currentItem = isLoadedOnService ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					updateNeeded = false;
					// isCancelled is checked on every pass, so the cancel from onStop ends the
					// loop early.
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							// isCurrentItem is worked out before the cache lookup because it is
							// needed both for stale states and for the state update below.
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.contains(path)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(path);
								// With cleanup on, a cache entry marked available whose file no
								// longer exists is marked unavailable. Example: a deleted file for
								// a cached track makes its row show as uncached after the redraw.
								if (cacheItem.available
										&& checkCachedFiles && !activity.isCachedFileExists(path)) {
									activity.audioCacheService.setAvailable(
											path, false);
									updateNeeded = true;
								}

								// redownload queued tracks if the download
								// option is set for queued items
								CacheItem.CacheState cacheState = cacheItem.state;
								// A queued entry is downloaded again when auto-download is on and
								// the item is cacheable and not live. An entry left in PLAYING or
								// STREAMING that is not the service's current track on this list
								// is reset to STOPPED.
								if (autoDownload
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.download(
												item.uri, false, false);
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isLoadedOnService || !isCurrentItem)) {
									// marked as playing, but it isn't the
									// current track of the service
									activity.audioCacheService.setStatus(path,
											CacheItem.CacheState.STOPPED);
									updateNeeded = true;
								}
							}
							// The current track's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. Each update marks a
							// redraw.
							if (isLoadedOnService && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(
												path,
												CacheItem.CacheState.STREAMING);
										updateNeeded = true;
									} else {
										// playing, update
										activity.audioCacheService.setStatus(
												path,
												CacheItem.CacheState.PLAYING);
										updateNeeded = true;
									}
								} else if (activity.audioService.isPaused()) {
									// paused, update
									activity.audioCacheService.setStatus(path,
											CacheItem.CacheState.PAUSED);
									updateNeeded = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the availability check runs, since no item
					// can be current.
					int itemCount = activity.playlist.size();
					updateNeeded = false;
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							// Same availability rule as above: an available entry whose file is
							// missing, with cleanup on, becomes unavailable.
							if (activity.audioCacheService.contains(path)
									&& activity.audioCacheService.getItem(path).available
									&& checkCachedFiles && !activity.isCachedFileExists(path)) {
								activity.audioCacheService.setAvailable(
										path, false);
								updateNeeded = true;
							}
						}
					}
				}
			} else {
				updateNeeded = false;
			}

			// if an update is needed, tell the main thread to repaint the UI
			return new Boolean(updateNeeded);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread. It redraws all rows only when the task was not cancelled and
		 * reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateNeededResult = (Boolean) result;
			// The recyclerView check guards against the list being gone when the task finishes.
			if (!isCancelled() && updateNeededResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * The last text passed to setTitleText, kept even when the title view is missing. It goes
	 * through instance state and is compared with the no-track text before the title is blanked.
	 */
	private String statusText;

	/**
	 * The next visibility the blink tick applies. The tick flips it each time.
	 */
	private boolean blinkVisible = false;

	// blinks the current time while paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick toggles the current time between visible and invisible. Callers that stop
			// the blink set the view visible again themselves.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// displays the progress of the current track
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position. The seek bar clamps it to its minimum,
					// and the time shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// not available
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// It reschedules itself only while the service plays, so a pause or stop ends
					// the loop after one more tick.
					if (audioService.isPlaying())
						// call self again in 1 second
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Looks the seek bar up again on every call, since onStop clears it. The bar is enabled only
	 * while the service plays our playlist, and a prepared track sets its max, position, times and
	 * title.
	 */
	private void updateSeekBar() {
		// Assigning here also refreshes the field that the progressUpdater and the receivers use.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// Before the track is prepared, the duration is unknown, so only the progress is
				// reset.
				if (audioService.hasTrack()) {
					// already prepared, update the max
					seekBar.setMax(audioService.getDuration());
					// The title is filled only after playTrack or onStop has cleared titleView, so
					// a newer broadcast text is not overwritten.
					if (titleView == null)
						setTitleText(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// not available
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else {
						// not available
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// call self again in 1 second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else
					// not prepared yet
					seekBar.setProgress(0);

				// The listener is replaced on each call and reads the service field live, so it
				// uses whichever service is bound at the time.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// only seek if user
						if (fromUser && audioService != null) {
							// Programmatic setProgress calls arrive with fromUser false and do
							// nothing. A user drag seeks the service only while it plays our
							// playlist, but it still moves the time text.
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// nothing of ours is playing, so disable seeking
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Caches the text before looking up the view, so text set before the view exists is still
	 * saved and restored on recreation.
	 */
	private void setTitleText(String message) {
		statusText = message; // cache for later
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(message);
	}

	/**
	 * Publishes a playlist built from only an id, source, modes and owner as the manager's current
	 * playlist, then sends the resource array ids to fill it. Saving after expanding is requested,
	 * and the refresh progress is shown.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio275468_PlaylistManager.class);

		// The playlist id is the same one used by the non-expandable build in onCreate, so both
		// paths describe the same list.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				this);
		builder.id = "Audio275468/playlist_759582_672437_275468";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;

		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();

		// The manager reads this static slot, so it must be set before startService.
		Audio275468_PlaylistManager.setCurrentPlaylist(builder.build());

		// Each of these extras carries a resource array id, not the array contents, and the
		// manager reads the arrays itself.
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio275468_track_files);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio275468_track_titles);
		intent.putExtra(
				"com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio275468_track_descriptions);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio275468_track_types);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME",
				"Audio275468_playlist.json");
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// If the menu is not built yet, the progress is deferred until onCreateOptionsMenu.
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It restores the
	 * scroll row saved by savePlaybackState, then applies the same first-launch autoplay rule as
	 * the service connection.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			// This activity is passed as context, click listener and context menu listener, and
			// the row layout is the one made for this screen.
			if (recyclerView.getAdapter() == null) {
				// create the adapter on first use
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this, this, this.playlist,
						R.layout.audio_list_row_audio275468));
			} else {
				// just update the list
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// restore scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// The "listIndex" preference defaults to row 0 when nothing was saved.
			if (prefs != null) {
				int scrollIndex = prefs.getInt("listIndex",
						0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(scrollIndex);
			}
			// Only one of this check and the one in the service connection does the autoplay,
			// because both clear initialLoad.
			if (initialLoad && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist
						.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}

	/**
	 * Dialog 3 is the indeterminate progress shown while track info is fetched. Dialog 2 shows the
	 * result. Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		// The fetch itself starts in onPrepareDialog, which runs each time the dialog is shown.
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(
					this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running fetch and removes the dialog, so the next request
			// builds it again. With no task running, the cancel just dismisses it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoLoadTask != null) {
						infoLoadTask.cancel(true);
						infoLoadTask = null;
						pendingInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		}

		// The inflated view is stored, because onPrepareDialog fills its fields each time the
		// dialog is shown.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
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

	/**
	 * For dialog 2 it fills the info view from the trackInfo fields. Each of the artist, album,
	 * year, stream and description sections shows only when its text is non-empty. For dialog 3 it
	 * starts the right fetch for the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {

		case 2:
			// Nothing is filled unless a result is being shown and the view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title falls back to the track-has-no-title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText
								.setText(getString(R.string.track_has_no_title));
				}

				// display artist if present
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// A section's heading, divider line and text are shown or hidden together.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// display album if present
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				// display year if present
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				// display shoutcast if present
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				// This text is the stream status block built in showTrackInfoDialog, and it is
				// empty for files.
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				// display description if present
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				// The saved scroll offset is restored only when a description is shown.
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// retain scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the content height is
							// known. Scrolling earlier would clamp to zero.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;

		// Picks the fetch for the pending item. Live streams use an HTML fetch unless the URL
		// equals lastBadUrl, in which case the info shows without stream metadata. Assets are read
		// through an asset file descriptor, and all other items through a metadata fetch. Each
		// result comes back through its callback object.
		case 3: {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// item.type is read without a null check, so every playlist item is expected to
				// carry a type.
				if (item.type.isLiveStream()) {
					// Example: with lastBadUrl null, any stream uri is fetched. With lastBadUrl
					// equal to this uri, showTrackInfoDialog is called at once with the empty
					// metadata.
					if (isNewBadUrl(item.uri)) {
						// fetch stream metadata
						pendingInfoItem = item;
						HtmlFetchTask webTask = new HtmlFetchTask(new Audio275468_TrackLoadCallback(this, item));
						infoLoadTask = webTask;
						webTask.execute(new String[] { item.uri });
					} else
						showTrackInfoDialog(item, ShoutcastMetadata.empty());
				} else {
					// store item that's pending information
					pendingInfoItem = item;
					TrackInfoListener infoListener = new Audio275468_TrackInfoCallback(this, item);
					// Assets are read from the APK through a file descriptor rather than by URL.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						infoLoadTask = assetTask;
						try {
							String assetName = item.uri;
							if (playlist != null) {
								String audioFolder = (playlist != null) ? playlist.folder : null;
								// A non-empty folder is prefixed to the name. Example: folder
								// "audio" and uri "a.mp3" open "audio/a.mp3".
								if (audioFolder != null && !"".equals(audioFolder))
									assetName = audioFolder + "/" + assetName;
							}
							// openFd throws IOException for a missing asset, and also for a
							// compressed one.
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// On failure the task and item are dropped, so nothing is left
							// pending.
							e.printStackTrace();
							infoLoadTask = null;
							pendingInfoItem = null;

							// The fallback is posted because it removes the very dialog being
							// prepared here.
							if (handler != null) {
								handler.post(new Audio275468_TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						// Remote and other non-asset files are passed by uri to the metadata task.
						MetadataFetchTask metaTask = new MetadataFetchTask(infoListener);
						infoLoadTask = metaTask;
						metaTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With nothing pending, dialog 3 is removed in a posted call, outside this prepare
				// callback.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Keeps the share action when enabled, and keeps the refresh action only while
	 * needRefreshAction is set. A deferred progress start is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced to show as an action with the share icon.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		// The refresh item is kept only for expandable playlists. Otherwise it is removed and
		// refreshItem is nulled, so showRefreshItem only sets the deferred flag.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// This runs when showRefreshItem was called before the menu existed.
			if (startProgressWhenReady)
				showRefreshItem();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The super call takes the inflater and a false flag, so it uses its own signature rather
		// than the framework's.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Returns true for handled items. Everything else, including the shuffle items, whose handled
	 * flag stays false, is passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;

		// Jumping to the current track only shows a toast here.
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.repeat_mode_off) {
			// The repeat items act only when a playlist exists. Without one they fall through to
			// super.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.shuffle_mode_on) {
			// Shuffle is set even without a playlist, so only the service list and the stored
			// preference change.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.refresh) {
			// The scroll row is saved first, so the rebuilt list returns to the same place.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.stop) {
			// send message to AudioService to stop playback
			if (audioService != null) {
				// The stop goes to the service as a start intent with its stop action.
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.share) {
			// Share what we're listening to
			String listeningTo = "";
			// Sharing prefers the service's now-playing text, skipping the no-track placeholder,
			// and appends the uri of a remote current item. Without a service track it uses our
			// current item. With neither, it uses the station name.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null
						&& nowPlaying.length() > 0
						&& !nowPlaying
								.equals(getString(R.string.no_track)))
					listeningTo = getString(R.string.listening_to,
							nowPlaying);

				// The uri is appended even when the text above stayed empty, so the share then
				// starts with the uri.
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (listeningTo.length() > 0)
						listeningTo += " ";
					listeningTo += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// This branch runs only when no service track exists and our list has a current
				// index.
				listeningTo = buildNowPlayingText(playlist.getCurrentItem());
			}
			// An empty text falls back to listening to the station.
			if (listeningTo.length() == 0)
				listeningTo = getString(R.string.listening_to,
						AppUtils.getStationName(this, appLabelId));

			// A plain text ACTION_SEND lets any app that accepts text receive it.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

			startActivity(intent);
			handled = true;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF when nothing is stored. A stored name that is not a
	 * RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getSharedPreferences(
				"com.symelia.pikatperkutut.kututjuara.AudioActivity", Context.MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;
		// The preference holds the constant name written by setRepeatMode.
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		// The fallback order is our playlist, then the service, then OFF.
		if (repeatMode == null) {
			// fallback
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same pattern as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getSharedPreferences(
				"com.symelia.pikatperkutut.kututjuara.AudioActivity", Context.MODE_PRIVATE);
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			// fallback
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Checks the submenu entry that matches each stored mode. Any shuffle mode other than
	 * SEQUENTIAL checks the shuffle-on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// update checkbox for shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// Only SEQUENTIAL maps to the off entry, and every other shuffle mode to on.
				int modeMenuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
																			: R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleSubMenu.findItem(modeMenuId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// update checkbox
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// The default entry is off, so an unexpected mode still checks something.
				int modeMenuId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					modeMenuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					modeMenuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeMenuId = R.id.repeat_mode_all;
					break;
				default:
					modeMenuId = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = subMenu.findItem(modeMenuId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes the storage permission step that requestSaveAction began. A grant sets the pending
	 * sound. A denial does nothing more.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The pending pair is cleared afterwards for every code, including the ones passed to
		// super.
		switch (requestCode) {
		case 1:
			// An empty grantResults means the request was interrupted, and is treated as a denial.
			// The position comes from pendingPosition, which requestSaveAction stored.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores the saved dialog and title
	 * state, then gets the playlist. The manager loads it when it is expandable, or it is built
	 * from resources otherwise. Finally the volume stream, ads, rotation and colors are set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio275468_activity_title);

		// The controls are inflated from a stub, and the stub is hidden if inflation gives
		// nothing.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		// Every control gets this activity as its click listener. onClick tells them apart by view
		// id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// setHasFixedSize lets RecyclerView skip relayout of the list's own size when items
		// change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The label id is looked up only once per instance.
		if (appLabelId == -1)
			appLabelId = AppUtils.getAppLabelId(this);

		boolean getTrackInfoFromState = false;
		// Restores the info dialog and title state written by onSaveInstanceState under the same
		// keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState
					.getString("LastBad7Html");

			// attempt get pending track info if present
			pendingInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A pending fetch or a showing dialog both count, and either one changes the max age
			// passed to loadPlaylist.
			getTrackInfoFromState = pendingInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			// The title is restored before any service broadcast can change it.
			statusText = savedInstanceState
					.getString("StatusText");
			// setTitleText looks the view up itself, so it works before the controls are first
			// touched.
			if (statusText != null)
				setTitleText(statusText);
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Autoplay is allowed only on a fresh launch, not after recreation.
		initialLoad = savedInstanceState == null;

		// If the manager is idle, the activity decides itself how to get the playlist. If it is
		// still busy, the restored flags are kept and a running expansion shows the refresh
		// progress.
		if (!Audio275468_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is decided from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio275468_track_types,
					R.array.Audio275468_track_files);

			// An expandable list needs the refresh action and is loaded asynchronously. The result
			// arrives through PlaylistManagerReceiver.
			if (playlistExpandable) {
				needRefreshAction = true;

				// asynchronously load an existing playlist, expanding only if
				// necessary; accept any age while track info is being shown
				loadPlaylist(!showingTrackInfo && !getTrackInfoFromState ? 86400000L : 0L);
			} else {
				// fall-back to non-automatic playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						Audio275468.this);
				// The same id as in expandPlaylist, built here synchronously from the four
				// resource arrays and shown at once.
				builder.id = "Audio275468/playlist_759582_672437_275468";
				// fromResources returns the builder that is used from here on.
				builder = builder.fromResources(Audio275468.this,
						R.array.Audio275468_track_files,
						R.array.Audio275468_track_titles,
						R.array.Audio275468_track_descriptions,
						R.array.Audio275468_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// the playlist manager is already at work
			if (savedInstanceState == null) {
				// Only a fresh launch recomputes these, since a recreated one restored them from
				// its saved state.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio275468_track_types,
						R.array.Audio275468_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the refresh progress, deferred if the menu is not built
			// yet.
			if (Audio275468_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}

		// allow user to adjust media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad goes into its own layout slot.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showContentAd(this, adLayout);

		// The rotation is read from the default display once per creation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 derives the first colors from the toolbar theme. onToolbarSwatchReady may replace
		// them later.
		applyThemeColor(-1);
	}

	/**
	 * Each menu entry stores the action in its group id and the row position in its item id.
	 * onContextItemSelected reads both back. Example: a long press on row 5 adds the ringtone
	 * entry as group 1, item 5.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		// Invalid positions add nothing, so the menu has no entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track info. It is added only when the item exists, and its
				// title becomes the menu header.
				menu.add(6,
						position, 0,
						R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also needs telephony. Notification and alarm need only their
			// flags.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1,
						position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2,
						position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position,
						0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Cancels any info fetch and drops the service reference, so later callbacks see no service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// make sure to cancel any info dialog tasks
		if (infoLoadTask != null) {
			// cancel(true) may interrupt a running fetch.
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		// The pending item is dropped even when no task was running.
		pendingInfoItem = null;

		// kill service reference
		audioService = null;
	}

	/**
	 * Turns a picked menu entry back into an action from its group id, with the row position taken
	 * from its item id. Entries with id -1 and unknown groups go to super. All others count as
	 * handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		boolean handled;
		// -1 marks an entry that carries no row position.
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1: // set as ringtone
				if (ringtoneMenuEnabled) {
					// Setting a sound takes two steps. The write-settings grant is checked first,
					// and requestSaveAction then handles storage permission.
					if (canWriteSettings()) {
						requestSaveAction(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2: // set as notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSaveAction(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3: // set as alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSaveAction(3, position);
					} else
						requestWriteSettingsPermission(3, position);
				}
				break;
			// Shares the text built for that row. An empty text falls back to the station name.
			case 4: { // share
				if (shareMenuEnabled) {
					Intent intent;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null) {
							String listeningTo = buildNowPlayingText(shareItem);
							if (listeningTo.length() == 0)
								listeningTo = getString(R.string.listening_to,
										AppUtils.getStationName(this, appLabelId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			// The fetch is not started here. pendingInfoItem is set, and showDialog(3) triggers
			// onPrepareDialog, which starts it.
			case 6: { // track info
				// the info request is sent from onPrepareDialog
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						pendingInfoItem = trackItem;
						showDialog(3);
					}
				}
				break;
			}
			// Downloads the item with autoplay, through the bound cache service or, when it is not
			// bound, through a DOWNLOAD intent. Live streams and items that are not cacheable are
			// skipped.
			case 11: { // cache and autoplay
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {
						// The bound path passes true as the last download argument, matching the
						// AUTOPLAY extra of the intent path.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false,
									true);
						} else {
							Intent downloadIntent = new Intent(
									"com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.symelia.pikatperkutut.kututjuara.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra(
									"com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			// Same as group 11, but without autoplay.
			case 12: { // cache without autoplay
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false,
									false);
							// This break leaves the switch, so the intent below is skipped and the
							// entry still counts as handled.
							break;
						}
						Intent downloadIntent = new Intent(
								"com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.symelia.pikatperkutut.kututjuara.extra.FROM_URI",
								audioItem.uri);
						downloadIntent.putExtra(
								"com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;
			}
			// Cancels an item's download, but only while the cache service is bound.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			// Both groups start the row's track.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the row that is current in our list while the service
			// holds a matching list.
			case 16: // pause
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			// For the current row on our list, playback seeks to 0 and the cached offset resets.
			// For any other row, only the cached offset resets, and only when the cache service is
			// bound. Rows are redrawn after either.
			case 18: { // restart from the beginning
				if (audioService != null && playlist != null) {
					boolean refresh;
					// The service is used only when it holds a matching list and this row is its
					// current one.
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setOffset(playlist.getUri(position), 0);
						refresh = true;
					} else if (audioCacheService != null) {
						// The offset is keyed by the row's uri, so the next play of that row
						// starts at the beginning.
						audioCacheService.setOffset(playlist.getUri(position), 0);
						refresh = true;
					} else
						refresh = false;
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Deletes the cached file through the bound service, or sends a DELETE intent when the
			// service is not bound.
			case 19: { // remove from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
							break;
						}
						Intent removeIntent = new Intent(
								"com.symelia.pikatperkutut.kututjuara.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						removeIntent.putExtra(
								"com.symelia.pikatperkutut.kututjuara.extra.FROM_URI",
								audioItem.uri);
						startService(removeIntent);
					}
				}
				break;
			}
			// Unknown groups return super's result directly, skipping the handled flag.
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	/**
	 * The scroll row and player state are saved on every pause, so refreshList can restore the row
	 * later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Play sends our playlist and its current index to the service. Pause and stop send their
	 * actions. Prev and next use the service when it plays our list, and otherwise move our list's
	 * index locally. Shuffle and repeat step through their modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play needs a bound service, and does nothing without one.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// With no playlist, the track index is 0.
					intent.putExtra(
							"com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE",
							0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When our list is not playing, only the local current index moves and the rows
				// redraw, and nothing is played.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// previous() moves our own list's current index.
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				// Same rule as prev, using the manual advance reason.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// MANUAL marks a step taken by the user rather than by playback.
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// The stored mode, not the playlist's, decides the toggle, and each change shows a
				// toast.
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// cycle through modes
				Playlist.RepeatMode mode = loadRepeatMode();
				// The cycle runs OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (mode) {
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * For expandable playlists, the manager's last status decides the reload. EXPANDED expands
	 * again, SAVED loads the file if it is under 24 hours old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// refresh playlist after restart if the playlist is expandable
		if (playlistExpandable) {
			// Ads are resumed only on this expandable path.
			AdHelper.resume();
			PlaylistStatus status = Audio275468_PlaylistManager
					.readStatus(this);
			// readStatus reports the manager's last recorded state for this playlist.
			if (status == PlaylistStatus.EXPANDED) {
				// expand playlist
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// load saved playlist, expanding if necessary
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is saved only while the info
	 * dialog is showing, and the pending item only when one exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Parcelling the pending item lets a recreated activity read it back in onCreate and pass
		// a max age of 0 to loadPlaylist.
		if (pendingInfoItem != null)
			outState.putParcelable(
					"GettingTrackInfo", pendingInfoItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read live from the dialog's scroll view, and the field is updated to
		// match.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Set while the activity is handed over across a configuration change. onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reads the player type, binds both services, registers the three receivers and refreshes the
	 * seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The START action both binds and creates the service. serviceStarted prevents a second
		// bind before the connection arrives.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;

			Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE",
					0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service binds with a plain intent. Its connection then starts the cache sync.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so each start pairs with exactly one stop.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED");
			audioFilter
					.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter
					.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioFilter);
		}

		// This filter's actions match the ones SetRingtoneReceiver checks.
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter
					.addAction("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		// The filter lists every manager broadcast that PlaylistManagerReceiver handles.
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter
					.addAction("com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter
					.addAction("com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter
					.addAction("com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter
					.addAction("com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver,
						playlistManagerFilter);
		}

		// Shows the current seek state, if the service is already bound.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
	 * both services, unregisters the receivers, clears the cached views and hides the refresh
	 * progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// A save is skipped while the manager is saving or expanding.
		if (playlistExpandable
				&& !Audio275468_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		// The cancel stops the loop in doInBackground and suppresses the redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding here is why onServiceDisconnected is not needed for a normal stop. Both flags
		// are reset so onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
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

		// Clearing these forces a fresh lookup after restart. updateSeekBar then refills the
		// title.
		titleView = null;
		seekBar = null;
		// Also clears startProgressWhenReady, so a stale progress does not reappear.
		hideRefreshItem();
	}

	/**
	 * A background of -1 is ignored. The text color goes to applyThemeColor, where -1 means it is
	 * taken from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// The controls bar takes the toolbar's background color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		// This second call replaces the colors that onCreate set.
		applyThemeColor(textColor);
	}

	/**
	 * True only when both the service and our playlist exist and they match. Every service
	 * broadcast and control action depends on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && (playlist != null && playlist
				.matches(audioService.getPlaylist())));
	}

	/**
	 * A row tap plays that row. Negative positions, such as a row no longer in the adapter, are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Expands the refresh action view to show progress. If the menu is not built yet, the flag is
	 * set so onCreateOptionsMenu does it later.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	/**
	 * Collapses the progress if the item exists, and always clears the deferred flag.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * Hands our playlist to the manager through its static slot, then asks it to save under the
	 * playlist file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275468.PlaylistManager.action.SAVE", null,
				Audio275468.this, Audio275468_PlaylistManager.class);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME",
				"Audio275468_playlist.json");

		// hand the current playlist to the manager
		Audio275468_PlaylistManager.setCurrentPlaylist(this.playlist);
		// The slot must be set before startService, because the manager reads it when handling
		// SAVE.
		startService(intent);
	}

	/**
	 * Saves the first fully visible row, the player state name and the current track index into
	 * this activity's preferences.
	 */
	private void savePlaybackState() {
		// save scroll position and playback state
		final int DEFAULT_TOP = 0;
		// DEFAULT_TOP (row 0) is used without a layout manager.
		int firstPosition = layoutManager != null ? layoutManager
				.findFirstCompletelyVisibleItemPosition() : DEFAULT_TOP;

		// NO_POSITION is returned when no row is fully visible, as in an empty list.
		if (firstPosition == RecyclerView.NO_POSITION)
			// if no item is completely visible, presumably we are at top
			firstPosition = DEFAULT_TOP;
		// The preferences are written only when a layout manager exists.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null && layoutManager != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstPosition);
				// The player state and current track are written only when a playlist exists. The
				// listIndex row is written in any case.
				if (playlist != null) {
					editor.putString("playerState",
							playlist.playerState.name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
}
