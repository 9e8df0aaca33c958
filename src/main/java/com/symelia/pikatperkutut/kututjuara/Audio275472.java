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
 * Activity that shows a list of audio items/streams.
 */
public class Audio275472 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	/**
	 * Ids for the managed showDialog mechanism: onCreateDialog builds each dialog once,
	 * onPrepareDialog runs before every showing, and preparing DIALOG_GETTING_TRACK_INFO is what
	 * actually starts the track-info fetch.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Storage permission request codes; saveWithPermission and onRequestPermissionsResult each map
	 * them to a RingtoneManager type (1 ringtone, 2 notification, 3 alarm). WRITE_SETTINGS_REQUEST
	 * is the startActivityForResult code that onActivityResult looks for.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Preferences file for shuffle and repeat modes only; list position and player state use
	 * getPreferences instead, so the two sets are stored apart.
	 */
	private static final String MODE_PREFS_NAME = "com.symelia.pikatperkutut.kututjuara.AudioActivity";

	/**
	 * Keys in the activity's getPreferences store: savePosition writes all three position and
	 * state keys, while refreshList reads back only LIST_POSITION_PREF.
	 */
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	private static final String LIST_POSITION_PREF = "listIndex";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate so an open or pending
	 * track-info dialog, the refresh spinner state and the status text survive recreation.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String LAST_BAD_URL_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Extras placed on intents sent to AudioService: the track index to play and a player type,
	 * which this activity always sends as 0.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE";

	private static boolean sFirstLaunch = true;

	/**
	 * Track info that was saved when restoring the instance.
	 */
	boolean showingTrackInfo;
	/**
	 * Text shown by the track-info dialog; showTrackInfo fills these and onPrepareDialog reads
	 * them, and a null or empty value hides that row (title instead falls back to a placeholder
	 * string).
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * trackInfoItem is non-null only while a fetch is pending, and it is parcelled into the saved
	 * state so a recreated activity restarts the fetch when the restored progress dialog is
	 * prepared. lastBadUrl is volatile so a value written on another thread is seen by isNewBadUrl
	 * on the UI thread.
	 */
	AudioItem trackInfoItem;
	TrackInfoLoader trackInfoTask;
	volatile String lastBadUrl;

	/**
	 * The playlist that we are using.
	 */
	private Playlist playlist;

	/**
	 * Cache helper, cleared when the cache service disconnects.
	 */
	private CacheLoader cacheHolder;

	/**
	 * Permission request code saved until we get permission.
	 */
	private int pendingPermissionRequest = -1;

	/**
	 * Track index saved until we get permission.
	 */
	private int pendingSoundType = -1;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Recycler view and layout manager.
	 */
	protected RecyclerView recyclerView;
	/**
	 * savePosition reads the first fully visible row from this manager and refreshList scrolls it
	 * back to that row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item (for animating a refresh of the playlist).
	 */
	private MenuItem refreshMenuItem;
	/**
	 * startProgressPending remembers a showRefreshButton call made before the options menu
	 * existed, so onCreateOptionsMenu can replay it; it is saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Whether the playlist can be expanded.
	 */
	private boolean playlistExpandable;

	/**
	 * Whether we just launched and need to start playing a song.
	 */
	private boolean initialLoad;

	// Settings.
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Each flag gates both adding the matching context-menu entry and acting on it in
	 * onContextItemSelected; shareOptionEnabled gates the toolbar share action instead.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	// The index used for the sharing text if there is no current track.
	int appLabelId = -1;

	/**
	 * Player type from the podcast preferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Shared toast for notifications.
	 */
	private Toast toast = null;

	/**
	 * The service that plays the audio.
	 */
	private AudioService audioService;

	/**
	 * The service that caches the audio.
	 */
	private AudioCacheService cacheService;

	/**
	 * Our current color scheme.
	 */
	private int normalColor = 0xdfffffff;
	/**
	 * accentColor is the dimmer tint applyColorTheme derives from normalColor, used for shuffle
	 * and repeat when they are off; both start as the literal here until applyColorTheme replaces
	 * them.
	 */
	private int accentColor = 0xdfffffff;

	/**
	 * Background color of the music controls.
	 */
	private int toolbarColor;

    /**
     * Keep track of our service connections and receivers.
     */
    private boolean serviceBound  = false;
    /**
     * serviceBindRequested stops onStart from issuing a second bindService while the first has not
     * yet connected; onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheBound = false;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null checks keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Use one view for all status messages (e.g. if there is no track playing).
     */
    private TextView titleView;
	/**
	 * Last text passed to setStatusText; it is saved in instance state and compared with the
	 * no_track string to decide when a stopped player blanks the title.
	 */
	private String statusText;

	/**
	 * Views for updating the play/pause buttons.
	 */
	private ImageButton playButton;
	/**
	 * Only one of the two buttons is visible at a time; updatePlayButtons switches them, and both
	 * are looked up lazily if onCreate did not find them.
	 */
	private ImageButton pauseButton;

	/**
	 * Progress bar (SeekBar).
	 */
	private SeekBar seekBar;

	 /**
	  * Views for updating the current time and total time.
	  */
	private TextView currentTimeView;
	/**
	 * Found lazily by setTotalTime and setCurrentTime on first use.
	 */
	private TextView totalTimeView;

	/**
	 * Whether blinking currentTimeView on or off.
	 */
	private boolean blinkOn = false;

	/**
	 * Dialog for viewing track info.
	 */
	private View trackInfoView;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from fetch callbacks
	 * run on the UI thread where dialogs can be shown or removed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Holds the last rotation value of the device.
	 */
	private int lastRotation = -1;

	/**
	 * Connection for our audio service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Reconciles playlists when the service connects: a service with no tracks is given ours
		// without autoplay; a service playlist that matches ours replaces ours, so both refer to
		// one object, and the adapter is repointed to it. Any other service playlist is left
		// alone. The seek bar is refreshed and the time blinker restarted first if the service is
		// paused.
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist playlist = audioService.getPlaylist();
				if ((playlist == null) || (playlist.size() == 0)) {
					// Service has no tracks; give it ours.
					audioService.setPlaylist(Audio275472.this.playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (Audio275472.this.playlist.matches(playlist)) {
					Audio275472.this.playlist = playlist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				// On a fresh start only, track 0 is loaded when the service is stopped or paused
				// on another playlist; a service already playing, or paused on this playlist,
				// keeps going. initialLoad is cleared so refreshList does not repeat this.
				if (Audio275472.this.initialLoad) {
					if (audioService.isStopped()
						|| (audioService.isPaused() && !Audio275472.this.playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					Audio275472.this.initialLoad = false;
				}
			}

			// Icons follow the stored preference values, not the service's own modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy, so calls
			// after a disconnect still reach the old object.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// Each new cache connection queues the index file load and starts one CacheSyncTask
			// that reconciles cache entries with the playlist; onStop cancels that task.
			cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The cache index is loaded from this file unless it is already the loaded one.
			cacheService.queueLoad("Audio275472_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio275472.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// cacheService keeps its reference here; only the bound flag and cacheHolder are
			// reset.
			cacheHolder = null;
		}
	};

	/**
	 * Timer to blink current time view.
	 */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick flips the current-time view between visible and invisible; the blinker is
		// started on Paused and stopped on Playing, Preparing and Stopped, where the view is
		// forced visible again.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Base class sets the content view during super.onCreate, so the views below can be found
		// right after it.
		setToolbarTitle(R.string.Audio275472_activity_title);

		// Manually inflated views.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The music controls are inflated from a stub; -1 is View.NO_ID, so the inflated root
		// keeps the id from its own layout rather than taking one from the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Wire up play/pause buttons.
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

		// Wire up navigation buttons.
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Shuffle and repeat buttons.
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Recycler View for the playlist.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
		// item changes skip a full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once and used as the fallback station name in share text when no track can be
		// described.
		if (appLabelId == -1) {
			appLabelId = AppUtils.getAppLabelId(this);
		}

		// Restore instance state.
		boolean expanding = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadUrl = savedInstanceState.getString(LAST_BAD_URL_KEY);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			expanding = (trackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		// initialLoad is true only on a fresh start, which is what makes onServiceConnected or
		// refreshList load track 0.
		initialLoad = (savedInstanceState == null);
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is sent; only the refresh flags are recomputed on a fresh
		// start and the spinner is shown again if expanding.
		if (!Audio275472_PlaylistManager.isLoadingOrExpanding(this)) {

			// Check whether playlist is expandable.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio275472_track_types, R.array.Audio275472_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
			}

			if (playlistExpandable) {
				// Load the saved playlist; accept one up to a day old unless track info is being shown.
				boolean lightningLaunch = !showingTrackInfo && !expanding;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, the same one-day age that onRestart passes
				// to loadPlaylist.
				long maxAge = lightningLaunch ? 24 * 60 * 60 * 1000L : 0;
				loadPlaylist(maxAge);
			} else {
				// Build the playlist from resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same id string that expandPlaylist gives its builder, so resource-built and
				// expanded playlists carry one id.
				builder.id = "Audio275472/playlist_759582_672437_275472";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
					R.array.Audio275472_track_files, R.array.Audio275472_track_titles,
					R.array.Audio275472_track_descriptions, R.array.Audio275472_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				// Attaches or updates the adapter and restores the saved scroll position.
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio275472_track_types, R.array.Audio275472_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio275472_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}

		// Control device's volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.showContentAd(this, ad);

		// Records the display rotation at creation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no swatch text color yet, so the toolbar theme's text color is used until
		// onToolbarSwatchReady supplies one.
		applyColorTheme(-1);
	}

	@Override
	protected void setContentView() {
		// Set the content view for the Activity.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio275472_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	/**
	 * Concatenates to "audio_event".
	 */
	static private String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_"
			 + "event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The managed-dialog system calls this once per id and reuses the result until removeDialog.
	 * Both the OK button and cancel clear showingTrackInfo so the info dialog is not restored
	 * after recreation. Cancelling the progress dialog cancels the fetch, drops the pending item
	 * and removes the dialog so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill its rows and onSaveInstanceState can
				// read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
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
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills the info dialog only while showingTrackInfo is set; each optional row (artist,
		// album, year, stream status, description) shows its heading, divider and text together
		// when the value is non-empty and hides all three otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							text.setText(trackInfoTitle);
						} else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Posting defers the scroll until the view has laid out the new
							// description text, so the restored trackInfoScrollY is applied to the
							// measured content.
							final ScrollView scrollView 
								= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the progress dialog starts the fetch for trackInfoItem: live streams use
			// HtmlFetchTask, packaged assets use AssetInfoTask on a file descriptor, and other
			// items use MetadataFetchTask on the URI. Because this runs on each showing, a
			// progress dialog restored after recreation restarts the fetch from the restored item.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Live streams fetch stream HTML only when the URL differs from lastBadUrl.
					// Otherwise the info is shown straight away without metadata.
					if (isNewBadUrl(item.uri)) {
						trackInfoItem = item;
						HtmlFetchTask task = new HtmlFetchTask(new Audio275472_TrackLoadCallback(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						// ShoutcastMetadata.empty() makes showTrackInfo skip the stream status
						// block and show title and description only.
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoListener metadataListener = new Audio275472_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(metadataListener);
						trackInfoTask = task;
						try {
							String filename = item.uri;
							// The playlist folder is prefixed to asset names: folder "sounds" and
							// uri "a.mp3" give "sounds/a.mp3"; a null or empty folder leaves the
							// name as it is.
							if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
								filename = playlist.folder + "/" + filename;
							}
							AssetFileDescriptor fd = getAssets().openFd(filename);
							task.execute(fd);
						} catch (IOException e) {
							// On a failed open the pending state is cleared and a fallback
							// runnable is posted, so it runs on the UI thread after this prepare
							// call returns.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio275472_TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						MetadataFetchTask task = new MetadataFetchTask(metadataListener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// Reached when the progress dialog is shown with no pending item, for example
				// after recreation when none was saved; removal is posted rather than done inside
				// prepare.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled, share is shown as an always-visible toolbar action with its own
		// icon; otherwise the item is removed from the menu.
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is cached so showRefreshButton can expand its action view; a spinner
		// request made before the menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens and checks the submenu entries that match the stored modes;
	 * any shuffle mode other than SEQUENTIAL checks the on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null) {
			SubMenu sub = mode.getSubMenu();
			if (sub != null) {
				mode = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			SubMenu sub = mode.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				mode = sub.findItem(id);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Always shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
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
			// Scroll position is saved before expanding so refreshList can restore it when the
			// expanded playlist arrives.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Builds share text in order of preference: the service's now-playing text inside
			// listening_to plus the URI when the item is remote; else the playlist's current item
			// via describeItem; else listening_to with the station name.
			case R.id.share:
				String message = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)
						&& !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioItem = playlist.getCurrentItem();
					message = describeItem(audioItem);
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getStationName(this, appLabelId));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(share);
				handled = true;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds a description inside listening_to. Title "Song" with artist "Band" gives "Song
	 * (Band)"; adding album "LP" gives "Song (LP, Band)"; a remote item appends a space and its
	 * URI. With no title the URI alone is used, and the result always passes through the
	 * listening_to format even when the description is empty.
	 */
	private String describeItem(final AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if (haveAlbum || haveArtist || haveYear) {
					title = title + " (";
					if (haveAlbum) {
						title = title + album;
						if (haveArtist) {
							title = title + ", " + artist;
						}
						if (haveYear) {
							title = title + ", " + year;
						}
					} else if (haveArtist) {
						title = title + artist;
						if (haveYear) {
							title = title + ", " + year;
						}
					} else if (haveYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
                description = title;
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					description = item.uri;
				}
            }
		}
		return getString(R.string.listening_to, description);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Player type is re-read from podcast preferences on every start.
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceBound && !serviceBindRequested) {
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			serviceBindRequested = true;
			Intent actionIntent = new Intent("com.symelia.pikatperkutut.kututjuara.audio.action.START", null, this, AudioService.class);
			actionIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(actionIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the receiver for audio service intents.
        if (audioServiceReceiver == null) {
			// Intent action strings here must match exactly what AudioService broadcasts, or
			// AudioServiceReceiver never fires.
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

		// Register the receiver for ringtone set results.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register the receiver for playlist manager results.
		if (playlistReceiver == null) {
			// Covers every answer the playlist manager can send; PlaylistManagerReceiver handles
			// each one.
			IntentFilter filter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the seekbar and buttons with the current state.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it's expandable.
		if (playlistExpandable && !Audio275472_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Quit cache I/O operations.
		if (cacheSyncTask != null) {
			// Cancelling lets the loop in doInBackground stop early and makes onPostExecute skip
			// the list refresh.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

        if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        // Nulling titleView makes updateSeekBar treat the title as never set and fill it from the
        // service on the next update; nulling seekBar ends the progressUpdater chain.
        titleView = null;
        seekBar = null;

        hideRefreshButton();
	}

	@Override
	protected void onRestart() {
		// Resumes what the manager last did: an EXPANDED status runs expansion again and a SAVED
		// status reloads the saved file with a one-day age of 86,400,000 ms.
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio275472_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The fetch task is cancelled so no callback arrives for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Single file name shared by load, save and expand requests, so an expansion overwrites what
	 * load reads.
	 */
	static private final String PLAYLIST_KEY = "Audio275472_playlist.json";

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * call expandPlaylist instead.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent loadIntent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.action.LOAD", null, this, Audio275472_PlaylistManager.class);
		loadIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", PLAYLIST_KEY);
		loadIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The playlist goes to the manager through a static setter rather than the intent, so it must
	 * be set before startService.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.action.SAVE", null, this, Audio275472_PlaylistManager.class);
		saveIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", PLAYLIST_KEY);
		Audio275472_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands the manager an empty playlist that carries the id and current modes, plus the resource
	 * array ids to fill it from; the manager saves after expanding. The spinner shown here is
	 * hidden on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275472_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio275472/playlist_759582_672437_275472";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio275472_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio275472_track_files);
		expandIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio275472_track_titles);
		expandIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio275472_track_descriptions);
		expandIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio275472_track_types);
		expandIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", PLAYLIST_KEY);
		expandIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshButton();
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Below API 23 there is no runtime write-settings permission, so writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasPhoneRadio() {
		// Determine if the device is a phone that supports ringtones.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE blocks
		// ringtones.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Also called from CacheSyncTask's background thread; false for a missing cache service or an
	 * empty URL.
	 */
	private boolean cachedFileExists(final String url) {
		return (cacheService != null) && (url != null) && (url.length() > 0)
			&& new File(cacheService.getFilePath(url)).exists();
	}

	private void saveWithPermission(final int requestCode, final int menuId) {
		// The request code and track index are stored before asking, because
		// onRequestPermissionsResult receives only the request code and must still know which
		// track to use.
		pendingPermissionRequest = requestCode;
		pendingSoundType = menuId;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation to the user? i.e. has the user already denied the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				// The rationale dialog routes OK to a new permission request using the pending
				// code, while Cancel, any other button or a back-press clear both pending values.
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(final DialogInterface dialog, final int which) {
					 	switch (which) {
					 		case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio275472.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;
					 		case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingSoundType = -1;
					 			break;
					 	}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingSoundType = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Permission is already granted, so the sound is set at once and the pending values
			// are cleared.
			switch (requestCode) {
				case RINGTONE_PERMISSION_REQUEST:
					setAsSound(menuId, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST:
					setAsSound(menuId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST:
					setAsSound(menuId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * First step when settings cannot be written: the dialog opens the system write-settings
	 * screen for this package, onActivityResult checks again and, if allowed, continues to
	 * saveWithPermission with the pending values.
	 */
	private void requestSettingsPermission(final int requestCode, final int menuId) {
		pendingPermissionRequest = requestCode;
		pendingSoundType = menuId;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(final DialogInterface dialog, final int which) {
				 switch (which) {
					 case DialogInterface.BUTTON_POSITIVE:
						 Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						 settings.setData(Uri.parse("package:com.symelia.pikatperkutut.kututjuara"));
						 startActivityForResult(settings, WRITE_SETTINGS_REQUEST);
						 break;
					 case DialogInterface.BUTTON_NEGATIVE:
					 default:
						 pendingPermissionRequest = -1;
						 pendingSoundType = -1;
						 break;
				 }
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingSoundType = -1;
			}
		});
	}

	/**
	 * One click listener handles both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener handleOnclick, final DialogInterface.OnCancelListener handleOnCancel) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, handleOnclick)
			.setNegativeButton(android.R.string.cancel, handleOnclick)
			.setOnCancelListener(handleOnCancel)
			.create().show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Pending values are cleared after every result, granted or denied and for any request
		// code, so a later result cannot reuse a stale track index.
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingSoundType = -1;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only the write-settings result is handled here; the flow continues only when both
		// pending values are still set, and saveWithPermission clears them itself.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingSoundType != -1)) {
					saveWithPermission(pendingPermissionRequest, pendingSoundType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchRgb, final int swatchTextRgb) {
		// -1 means no swatch color, and the controls keep their current background.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(swatchTextRgb);
	}

	/**
	 * normalColor comes from the swatch text color, or from the toolbar theme's text color when -1
	 * is passed; accentColor is the theme's inactive shade of it. Transport buttons and time texts
	 * use normal, while shuffle and repeat start with accent until their update methods tint them.
	 */
	private void applyColorTheme(final int swatchTextRgb) {
		if (swatchTextRgb == -1) {
			int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (theme != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, theme));
			}
		} else {
			normalColor = swatchTextRgb;
		}

		accentColor = normalColor;
		int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, theme), normalColor);
		}

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(normalColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(normalColor);
		}

		button = (ImageView)findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(normalColor);
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only when present, so a restored activity with no saved item
		// gets null and does not restart a fetch.
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}
		outState.putString(LAST_BAD_URL_KEY, lastBadUrl);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored offset is kept.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressPending);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps scroll position and current track in preferences even if the
		// process ends afterwards.
		savePosition();
		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			// Play gives the service this playlist first, then asks it to play the playlist's
			// current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					// Keep playlist in sync with audio service.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Start playing current track.
					int index = (playlist == null ? 0 : playlist.getCurrentIndex());
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, index);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
			} else if (id == R.id.prev) {
				// If the service is on this playlist it moves tracks; otherwise only the local
				// current index changes and the list is redrawn to show it.
				if (isPlayingPlaylist()) {
					Intent actionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(actionIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(actionIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles and the toast says which state it ended in.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (mode) {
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

	@Override
	public final void onItemContextMenu(final ContextMenu menu, final int index) {
		// Each context-menu item uses the track index as its item id and the action as its group
		// id, which is how onContextItemSelected recovers both. The ringtone entry is added only
		// on devices with a phone radio.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(MenuGroups.TRACK_INFO_GROUP, index, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled) {
					if (hasPhoneRadio()) {
						menu.add(MenuGroups.RINGTONE_GROUP, index, Menu.NONE, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled) {
					menu.add(MenuGroups.NOTIFICATION_GROUP, index, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(MenuGroups.ALARM_GROUP, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(MenuGroups.SHARE_GROUP, index, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		boolean handled = false;
		final int item = menuItem.getItemId();
		// An item id of -1 carries no track index, so it goes straight to the base class.
		if (item != -1) {
			switch (menuItem.getGroupId()) {
				case MenuGroups.SHARE_GROUP:
					{
						Intent intent = null;
						if (shareMenuEnabled) {
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(item);
								if (audioItem != null) {
									String message = describeItem(audioItem);
									if (message.length() == 0) {
										message = getString(R.string.listening_to, AppUtils.getStationName(this, appLabelId));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, message);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
						if (intent != null) {
							startActivity(intent);
						}
						handled = true;
					}
					break;
				case MenuGroups.TRACK_INFO_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item);
						if (audioItem != null) {
							if (audioItem.type.isLiveStream()) {
								// Setting the item before showDialog matters, because preparing
								// the progress dialog reads trackInfoItem to start the fetch.
								trackInfoItem = audioItem;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							} else {
								trackInfoItem = audioItem;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
					handled = true;
					break;

				case MenuGroups.RINGTONE_GROUP:
					if (ringtoneMenuEnabled) {
						// With settings writable the flow goes straight to the storage-permission
						// step; otherwise write-settings access is asked for first and the same
						// request code and index are kept pending.
						if (canWriteSettings()) {
							saveWithPermission(RINGTONE_PERMISSION_REQUEST, item);
						} else {
							requestSettingsPermission(RINGTONE_PERMISSION_REQUEST, item);
						}
					}
					handled = true;
					break;
				case MenuGroups.NOTIFICATION_GROUP:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(NOTIFICATION_PERMISSION_REQUEST, item);
						} else {
							requestSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, item);
						}
					}
					handled = true;
					break;
				case MenuGroups.ALARM_GROUP:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(ALARM_PERMISSION_REQUEST, item);
						} else {
							requestSettingsPermission(ALARM_PERMISSION_REQUEST, item);
						}
					}
					handled = true;
					break;
				case MenuGroups.CACHE_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item);
						// Only cacheable, non-live items are downloaded; a bound cache service is
						// called directly, and otherwise a DOWNLOAD intent starts the service. The
						// third download argument and the AUTOPLAY extra are true here and false
						// in the no-autoplay group.
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent cacheIntent = new Intent(
									"com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								cacheIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case MenuGroups.CACHE_GROUP_NO_AUTOPLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent cacheIntent = new Intent(
									"com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								cacheIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
				case MenuGroups.CANCEL_CACHE_GROUP:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(item);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					handled = true;
					break;
				case MenuGroups.PLAY_GROUP:
					playTrack(item);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case MenuGroups.PLAY_ACTION_GROUP:
					playTrack(item);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case MenuGroups.PAUSE_GROUP:
					if ((audioService != null) && (playlist != null)) {
						// Pause and stop reach the service only when it plays this playlist and
						// the chosen row is its current track.
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(item)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}
					}
					handled = true;
					break;
				case MenuGroups.STOP_GROUP:
					if ((audioService != null) && (playlist != null)) {
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(item)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
						}
					}
					handled = true;
					break;
				case MenuGroups.RESET_GROUP:
					if ((audioService != null) && (playlist != null)) {
						boolean changed = false;
						// Reset rewinds the service to 0 when the row is the current track, and
						// zeroes the cache's stored offset for that URI whenever the cache service
						// is bound; the list is redrawn only if something changed.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(item)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setOffset(playlist.getUri(item), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setOffset(playlist.getUri(item), 0);
							changed = true;
						}
						if (changed) {
							// Refresh list UI.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				// Deletion goes to the bound cache service, or through a DELETE intent when it is
				// not bound.
				case MenuGroups.DELETE_CACHE_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteFile(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent(
									"com.symelia.pikatperkutut.kututjuara.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								deleteIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public final void onItemClick(final int index) {
		// Negative indexes, such as a row that has no position, are ignored.
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Load a track into the player so the user can start playing it.
	 *
	 * @param trackIndex The track to start playing.
	 */
	private void playTrack(final int trackIndex) {

		// The playlist's current index is set before anything else; the item is read from the
		// adapter, so with no adapter nothing is sent. The service gets this playlist with
		// autoplay off and a play intent for the index, and titleView is nulled so the next
		// seek-bar update refreshes the title. When not bound, the play intent is also used to
		// bind.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : adapter.getItem(trackIndex);
		if (item != null) {
			if (audioService != null) {
				// Keep playlist in sync with audio service.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// Start playing the selected item.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				startService(intent);

				titleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private String getTypeLabel(final int type) {
		String label;
		// Any type other than alarm, ringtone or notification throws IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	private void setStatusText(final String text) {
		// The text is stored even when the view cannot be found, so it can still be saved and
		// restored.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Get the selected sound file and set it as the desired type of sound on the device.
	 *
	 * @param trackIndex  Index of the track in the playlist.
	 * @param type        The type of sound, e.g. RingtoneManager.TYPE_RINGTONE.
	 */
	private void setAsSound(final int trackIndex, final int type) {

		// External storage must be mounted. The service receives the item, the playlist folder and
		// the sound type, and answers with RINGTONE_SET or ERROR broadcasts to
		// SetRingtoneReceiver.
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					// Live streams cannot become a device sound, and a ringtone is refused when
					// hasPhoneRadio is false.
					if (item.type.isLiveStream()) {
						String text = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						String text = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else {
					String text = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
			} else {
				String text = getString(R.string.error_no_playlist);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Package-private setter that drops the task reference without cancelling it.
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearTrackInfoItem() {
		trackInfoItem = null;
	}

	/**
	 * Clearing the pending fetch state first means onSaveInstanceState no longer saves the item.
	 * Null metadata posts the error runnable; otherwise a UI-thread runnable removes the progress
	 * dialog, fills the dialog fields and shows the info dialog. Item title "Radio" with song
	 * "Tune" gives "Radio", two line separators, then "Tune". The stream status reads online when
	 * metadata.status is non-zero, and artist, album and year are emptied so their rows hide.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {

		// Reset getting track info so we known we are no longer getting it.
		trackInfoTask = null;
		trackInfoItem = null;

		// Set dialog text, then show it on the UI thread.
		if (handler != null && metadata == null) {
			handler.post(new Audio275472_TrackInfoErrorRunnable(this));
		} else if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// If we posted a message to show the get info dialog, remove it.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Generate the text to display, and set the member variables to it.
					String newline = System.getProperty("line.separator");
					// empty() is compared by identity. Only a real metadata object fills in the
					// stream status.
					if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
						String currentSong = metadata.getSongTitle();
						if (currentSong.length() > 0) {
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
							(metadata.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + newline +
							getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Show the info for the track that we retrieved.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * This is false for a null URL and for a URL equal to lastBadUrl. In both cases the HTML
	 * fetch is skipped and the info is shown without metadata.
	 */
	private boolean isNewBadUrl(final String url) {
		// A null URL or one equal to lastBadUrl gives false.
		return ((url != null) && !url.equals(lastBadUrl));
	}

	private boolean isPlayingPlaylist() {
		// True only when the service is known and its playlist matches ours; most controls,
		// broadcasts and the seek bar depend on this.
		return (audioService != null)
			&& (playlist != null)
			&& (playlist.matches(audioService.getPlaylist()));
	}

	private void showRefreshButton() {
		// Expanding the refresh item's action view shows progress; if the menu is not built yet
		// the request is remembered in startProgressPending.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared in every case so a later onCreateOptionsMenu does not show the spinner again.
		startProgressPending = false;
	}

	private void savePosition() {
		// Save position in list so we can restore it in refreshList().
		if (layoutManager != null) {
			// -1 means no row is fully visible, such as an empty list, and it is stored as 0.
			// Player state and current index are saved too, and commit writes synchronously.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_POSITION_PREF, index);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshList() {

		if (recyclerView != null) {

			if (recyclerView.getAdapter() == null) {
				// The adapter gets this activity as its click and context-menu listeners; later
				// calls only swap the playlist.
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275472));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore position.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(LIST_POSITION_PREF, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// Same first-launch rule as onServiceConnected: whichever runs first with both a
			// playlist and a service loads track 0 and clears initialLoad.
			if (initialLoad) {
				if ((playlist != null) && (audioService != null)) {
					Playlist playlist = audioService.getPlaylist();
					boolean matchesService = this.playlist.matches(playlist);
					if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
						// Start playing current track.
						playTrack(0);
					}
					initialLoad = false;
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(MODE_PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored name is parsed with valueOf and defaults to SEQUENTIAL when the key is
			// missing; the fallbacks below apply only when prefs is null.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {

		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {

			// SHUFFLE is tinted with the normal color, and SEQUENTIAL and any other value get the
			// dimmer accent with the default shuffle drawable.
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {

		// Turning shuffle on reorders our playlist; the service's playlist is reordered too unless
		// it already has the same order as ours, so a shared object is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playlist = audioService == null ? null : audioService.getPlaylist();
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
				playlist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// Stash the current shuffle mode so we can restore it next time.
		SharedPreferences prefs =
				getSharedPreferences(MODE_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name, which is what getShuffleMode parses back.
				editor.putString(SHUFFLE_MODE_PREF, mode.name());
				editor.commit();
			}
		}

		// Menu selections pass null and so show no toast; only the toolbar toggle passes a
		// message.
		if ((message != null) && (message.length() > 0)) {
			this.showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(MODE_PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			// Parsed like the shuffle mode, defaulting to OFF when the key is missing.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void updateRepeatIcon(final Playlist.RepeatMode mode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {

			// ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end up tinted with
			// the normal color, OFF with the accent.
			switch (mode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		// The service, the local playlist, the icon and the preferences are all updated, so every
		// later read agrees.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Stash the current repeat mode so we can restore it next time.
		SharedPreferences prefs = getSharedPreferences(MODE_PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			this.showToast(message);
		}
	}

	private void updatePlayButtons(final boolean playing) {
		// Pause shows only when playback is on and the service plays this playlist; in every other
		// case play shows.
		boolean playlistPlaying = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playlistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is reused, so rapid toggles replace its text instead of queueing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateSeekBar() {
		// The seek bar is enabled only while the service plays this playlist. Its max is the
		// duration, a position of -1 shows 0 and "0:00", and while playing progressUpdater is
		// scheduled one second out. User drags seek the service; programmatic changes do not.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						// If we never set the title from the broadcast, set it now.
						setStatusText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

    private Runnable progressUpdater = new Runnable() {
		// Reschedules itself every 1000 ms while the service is playing and stops once it is not,
		// or once onStop has nulled seekBar.
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Handles no broadcasts and is not registered in onStart.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is ignored unless the service is playing this playlist.
			if (isPlayingPlaylist()) {
				if ("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.STATE");
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					// The state name must be an AudioService.PlaybackState constant, since valueOf
					// throws on anything else.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Playing:
							updateSeekBar();
							updatePlayButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Preparing:
							if (audioService != null) {
								setStatusText(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							if ((blinker != null) && (currentTimeView != null)) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Paused:
							updatePlayButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayButtons(false);
							if ((blinker != null) && (currentTimeView != null)) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// On stop the title is blanked unless it already shows the no_track
							// text.
							if ((statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
								setStatusText("");
							}
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED".equals(action)) {
					// Update the seek bar if we have it.
					if (Audio275472.this.seekBar != null) {
						int position = intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.SEEK_POSITION", 0);
						Audio275472.this.seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.NOW_PLAYING_TEXT");
					// Empty now-playing text shows the no_track string; non-empty text is blanked
					// when the service is stopped and the title is not already no_track.
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if ((audioService.getState() == AudioService.PlaybackState.Stopped)
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setStatusText(text);
				} else if ("com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED".equals(action)) {
					/* do nothing */
				} else if ("com.symelia.pikatperkutut.kututjuara.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET".equals(action)) {
				/* do nothing */
			} else if ("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR".equals(action)) {
				/* do nothing */
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			// For LOADED and EXPANDED, playlistIsActive is computed against the old playlist
			// before it is replaced; the stored modes are copied onto the manager's playlist, the
			// service is synced, and the list and icons are refreshed. LOADED also saves the
			// playlist and restarts blinking if paused, while EXPANDED hides the spinner.
			String action = intent.getAction();
			if ("com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// If the player was active, keep it that way.
				boolean playlistIsActive = (audioService != null)
					&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(playlist));

				// Keep the current shuffle/repeat modes for the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio275472_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {

                	Audio275472.this.playlist = playlist;
               		Audio275472.this.playlist.repeatMode = repeatMode;
               		Audio275472.this.playlist.shuffleMode = shuffleMode;

					syncPlayerToPlaylist(Audio275472.this.playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (playlistIsActive) {
						audioService.setPlaylist(Audio275472.this.playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

                    if (audioService != null) {
                    	if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								// Make sure we are blinking if paused.
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// If the player was active, keep it that way.
				boolean playlistIsActive = (audioService != null)
					&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(playlist));

				// Keep the current shuffle/repeat modes for the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio275472_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {

                	Audio275472.this.playlist = playlist;
               		Audio275472.this.playlist.repeatMode = repeatMode;
               		Audio275472.this.playlist.shuffleMode = shuffleMode;

					syncPlayerToPlaylist(Audio275472.this.playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistIsActive) {
						audioService.setPlaylist(Audio275472.this.playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshButton();
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				/* do nothing */
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status name must be a PlaylistStatus constant; only ERROR_EXPANDING is
					// acted on, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;
					}
				}
			}
		}

		/**
		 * Hands the playlist to the audio service, carrying over the service's current track
		 * and state when the service holds a different playlist with the same tracks.
		 */
		private void syncPlayerToPlaylist(final Playlist playlist) {
			if ((audioService != null) && (playlist != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.sync();
					// If the service playlist is not this one but matches it, the current track is
					// carried over. When the service's stored index no longer points at its
					// current item, the item is searched for by identity, then by URI; found at
					// index 5 in the new playlist, index 5 becomes current. A non-matching
					// playlist returns early and the service keeps its own.
					if (!servicePlaylist.isSame(Audio275472.this.playlist)) {
						if (!servicePlaylist.matches(playlist)) {
							return;
						}
						int currentIndex = servicePlaylist.getCurrentIndex();
						if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
							// Match up the positions using the item the service is playing.
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								currentIndex = playlist.indexOf(currentItem);
								if (currentIndex == -1) {
									currentIndex = playlist.indexOf(currentItem.uri);
								}
							} else {
								currentIndex = -1;
							}
						}
						if (playlist.isValidIndex(currentIndex)) {
							playlist.setCurrentIndex(currentIndex);
						}
					}
					// The new playlist takes the service's playback state before the service is
					// given it.
					playlist.playerState = audioService.getState();
				}
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
			}
		}
	}

	/**
	 * Group ids for the context menu items.
	 */
	static class MenuGroups {
		/**
		 * Menu.NONE is 0, so the group ids are 1 to 4, 6 and 11 to 19; each must stay distinct
		 * because onContextItemSelected switches on them.
		 */
		static final int SHARE_GROUP = Menu.NONE + 4;
		static final int RINGTONE_GROUP = Menu.NONE + 1;
		static final int NOTIFICATION_GROUP = Menu.NONE + 2;
		static final int ALARM_GROUP = Menu.NONE + 3;
		static final int TRACK_INFO_GROUP = Menu.NONE + 6;
		static final int PLAY_GROUP = Menu.NONE + 14;
		static final int PLAY_ACTION_GROUP = Menu.NONE + 15;
		static final int PAUSE_GROUP = Menu.NONE + 16;
		static final int STOP_GROUP = Menu.NONE + 17;
		static final int RESET_GROUP = Menu.NONE + 18;
		static final int CACHE_GROUP = Menu.NONE + 11;
		static final int CACHE_GROUP_NO_AUTOPLAY = Menu.NONE + 12;
		static final int CANCEL_CACHE_GROUP = Menu.NONE + 13;
		static final int DELETE_CACHE_GROUP = Menu.NONE + 19;
	}

	/**
	 * Runs once per cache connection and reads activity fields from a background thread. It walks
	 * the playlist to clear the available flag of entries whose files are gone (when cleanup is
	 * on), start queued downloads (when auto-download is on), mark stale PLAYING or STREAMING
	 * entries STOPPED, and set the service's current item to STREAMING, PLAYING or PAUSED. It
	 * returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio275472 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Object doInBackground(final Object[] args) {
			boolean changesMade = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean checkCachedFiles = CacheSettings.isCleanupEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is the comparison
					// item.
					AudioItem positionItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isPositionItem = item.isSameAs(positionItem);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// With keep-cache on, an available flag is cleared once the file
								// is gone.
								if (cacheItem.available && checkCachedFiles && !activity.cachedFileExists(url)) {
									// Cached file is gone; clear the entry.
									activity.cacheService.setAvailable(url, false);
									changesMade = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									// Any entry still marked playing or streaming that is not the
									// service's current item on this playlist is marked stopped.
									if (!isPlayingPlaylist || !isPositionItem) {
										// State is out of date; mark it stopped.
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changesMade = true;
									}
								}
							}
							if (isPlayingPlaylist && isPositionItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changesMade = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changesMade = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changesMade = true;
								}
							}
						}
					}
				} else {
					// Clear cache entries whose files are gone.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.available && checkCachedFiles && !activity.cachedFileExists(url)) {
									activity.cacheService.setAvailable(url, false);
									changesMade = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			return new Boolean(changesMade);
		}
		@Override
		protected final void onPostExecute(final Object res) {
			boolean changesMade = ((Boolean)res).booleanValue();
			// A cancelled task does not refresh the list; otherwise the adapter is redrawn only
			// when an entry changed.
			if (isCancelled()) return;
			if (changesMade) {
				// Refresh list UI.
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
