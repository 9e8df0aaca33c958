/*
 * Runs an audio playlist screen: it shows the tracks in a list, binds to a playback service and a
 * cache service, and drives the play, pause, seek, shuffle and repeat controls. In onCreate the
 * playlist is built straight from resource arrays, or it is loaded or expanded by a playlist
 * manager service that reports back through broadcasts handled by PlaylistManagerReceiver, which
 * swaps the result into the adapter and the playback service. Playback state comes back through
 * AudioServiceReceiver broadcasts and a once-per-second progressUpdater. onStart binds both
 * services and registers the receivers, and onStop undoes all of that, so audioService,
 * cacheService and the receivers are only live between those two calls. The item context menu adds
 * actions that set a track as a system sound (write-settings grant, then storage permission, then
 * SetRingtoneService), show track info through dialogs 3 and 2, and download, delete or rewind
 * cached copies.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.Manifest;
import android.app.Activity;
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
 * Receives its own button clicks and the PlaylistAdapter's row clicks and context-menu requests.
 * The fields below are the state that the lifecycle callbacks, the service connections, the
 * receivers and the dialogs share.
 */
public class Audio275456 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	private static boolean firstRun = true;

	/**
	 * Shared by every instance because it is static, and read only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * A value of -1 means not yet resolved. onCreate resolves it once, and the share paths pass it
	 * to AppUtils.getStationName for the fallback text.
	 */
	int appLabelId = -1;

	/**
	 * Created each time the cache service connects, and cancelled and dropped in onStop so a
	 * finished sync does not touch a stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Each of the three receivers is non-null only between onStart and onStop. The null checks in
	 * onStart stop them from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * True while the track info dialog (id 2) is open. Its OK button and cancel both clear it. It
	 * is saved across recreation, and while it is true onCreate loads the playlist with a max age
	 * of zero.
	 */
	boolean showingTrackInfo;

	/**
	 * Inflated in onCreateDialog(2) and filled in by onPrepareDialog. onSaveInstanceState reads
	 * the scroll position from it.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the track info text, reapplied after the dialog is prepared so a rotation
	 * keeps the reader's place. showTrackInfo resets it to 0 for each new item.
	 */
	int trackInfoScrollY;

	/**
	 * This and the following track info strings are written by showTrackInfo or the info
	 * callbacks. A null or empty value hides that row in the dialog.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is set before showDialog(3), cleared when the fetch
	 * ends or is cancelled, and parcelled into the saved state so a fetch survives recreation.
	 */
	AudioItem gettingTrackInfoItem;

	/**
	 * The running info fetch, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoLoader trackInfoTask;

	/**
	 * A stream uri that isNewBadUrl compares against. A live stream with this uri gets empty
	 * metadata instead of a new network fetch.
	 */
	volatile String lastBadUrl;

	private CacheLoader pendingTask;

	private boolean cacheServiceBound;

	/**
	 * True when the resource arrays describe a playlist that Playlist.isExpandable reports as
	 * needing expansion. It makes onRestart reload and onStop save through the playlist manager.
	 */
	private boolean playlistExpandable;

	/**
	 * True only on a fresh launch, when there is no saved state. Whichever of refreshAdapter or
	 * onServiceConnected first sees both a playlist and a service uses it to autoplay track 0,
	 * then clears it.
	 */
	private boolean refreshPending;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu is built, and also null when the refresh item was removed
	 * because needRefreshAction is false.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a request to show refresh progress made before the menu existed. onCreateOptionsMenu
	 * replays it once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * The list this screen shows. The service connection may replace it with the service's
	 * matching instance, and the playlist manager broadcasts may replace it with a loaded or
	 * expanded one.
	 */
	private Playlist playlist;

	/**
	 * Set in onServiceConnected and nulled in onDestroy. Every use checks for null because it is
	 * missing before the bind completes.
	 */
	private AudioService audioService;

	private AudioCacheService cacheService;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused by showToast so that a new message replaces the one already on screen instead of
	 * stacking.
	 */
	private Toast toast = null;

	/**
	 * Overwritten by applyColorTheme, which onCreate calls last and onToolbarSwatchReady calls
	 * again. inactiveColor is then derived from it.
	 */
	private int activeColor = -536870913;

	private int inactiveColor = -536870913;

	private int toolbarColor;

	/**
	 * The last text passed to setTrackTitle. It is saved and restored, and compared with the
	 * no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;

	/**
	 * serviceBound follows the connection callbacks. serviceBindRequested stops onStart from
	 * binding again while a bind is still in flight. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;

	private boolean serviceBindRequested = false;

	/**
	 * Holds 1 (ringtone), 2 (notification) or 3 (alarm), or -1 for none. Together with
	 * pendingPosition it carries a sound request across the write-settings screen and the
	 * permission prompt.
	 */
	private int pendingRequestCode = -1;

	/**
	 * This holds the playlist position of the track to set as a sound. -1 means
	 * none.
	 */
	private int pendingPosition = -1;

	/**
	 * These four flags gate both the context-menu entries and the handling of the matching menu
	 * groups.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	private boolean shareActionVisible = true;

	/**
	 * Flipped on each blinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Constructed with the activity, so its posts run on the thread that created the activity. The
	 * info callbacks use it to get back to that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * These view references are looked up lazily. onStop nulls seekBar and trackTitleView so they
	 * are found again after a restart.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Screen rotation captured in onCreate, with -1 when no display is available.
	 */
	private int lastRotation = -1;

	/**
	 * On connect, takes the service from the binder's serviceRef and reconciles playlists. If the
	 * service has no playlist or an empty one, it receives ours. If its playlist matches ours,
	 * this screen adopts the service's instance so both share one current index. Otherwise the
	 * service keeps playing its own list.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A service that is already paused gets no blinking time display.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist other = audioService.getPlaylist();
				if (other == null || other.size() == 0) {
					// startIndex 0 and setAutoPlay(false) keep the service from starting playback
					// just because it received a list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(other)) {
					// Swapping to the service's object means later index changes in this activity
					// are seen by the service too, and the adapter is pointed at the same object.
					playlist = other;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(other);
					}
				}

				// This is the fresh-launch autoplay. It runs only when a playlist already exists
				// at bind time, under the same rule as in refreshAdapter, and it is cleared so a
				// later rebind does not restart track 0.
				if (refreshPending) {
					// Reads as stopped OR (paused AND playing a different list). For example, a
					// service paused on this playlist is left alone, while one paused on another
					// screen's list is switched to track 0 here.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrackAt(0);
					}
					refreshPending = false;
				}
			}
			// The indicators are redrawn from preferences here because the service may have
			// changed the modes while this screen was unbound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			// Only the flag changes. audioService keeps its last value until onDestroy clears it.
			serviceBound = false;
		}
	};

	/**
	 * On connect, it queues the load of the cache index file and then starts a CacheSyncTask,
	 * which reads this activity's playlist and both services in the background.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.queueLoad("Audio275456_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio275456.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			cacheServiceBound = false;
			// pendingTask is dropped because it belongs to the lost connection.
			pendingTask = null;
		}
	};

	/**
	 * Each tick toggles the current-time view. The Playing and Preparing states start the blinker,
	 * and the Paused state stops it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	 * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends by
	 * itself on pause or stop. updateSeekBar starts it again. A position of -1 means none is
	 * available, and the text shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				SeekBar seekBar = Audio275456.this.seekBar;
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Negative adapter positions, such as a row with no valid position, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone entry is offered only on devices that report a phone radio, matching the
			// refusal in setSystemSound.
			if (ringtoneMenuEnabled && hasCellularRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio275456_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		boolean settingsWritable;
		if (requestCode == 50) { // return from the write settings screen
			settingsWritable = canWriteSettings();
			if (settingsWritable) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					setSoundWithPermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					if (playlist != null) {
						// The variable id is reused here as the track index to start. With no
						// playlist it falls back to 0.
						id = playlist.getCurrentIndex();
					} else {
						id = 0;
					}
					intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX", id);
					intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else {
				if (id == R.id.stop) {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				} else if (id == R.id.prev) {
					// When another list is playing, prev and next only move this playlist's
					// cursor, so the highlight changes without interrupting that playback.
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
					// The button toggles between SEQUENTIAL and SHUFFLE, and the toast text
					// reports the new state.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						String message = getString(R.string.audio_shuffle_is_on);
						setShuffleMode(shuffleMode, message);
					} else {
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						String message = getString(R.string.audio_shuffle_is_off);
						setShuffleMode(shuffleMode, message);
					}
				} else if (id == R.id.indicator_repeat) {
					// Each press moves one step around the cycle OFF to ONE_TRACK to ALL_TRACKS
					// and back to OFF. For example, two presses starting from OFF end at
					// ALL_TRACKS.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.RepeatMode nextMode;
					switch (repeatMode) {
						case OFF:
							nextMode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(nextMode, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							nextMode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							nextMode = Playlist.RepeatMode.OFF;
							setRepeatMode(nextMode, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		int position = item.getItemId();
		boolean result;
		if (position != -1) {
			result = true;
			switch (groupId) {
				case 1:
					// Setting a sound needs the system write-settings grant first. Without it, the
					// request is parked in the pending fields and resumed from onActivityResult.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, position);
						} else {
							requestWriteSettingsForSound(1, position);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, position);
						} else {
							requestWriteSettingsForSound(2, position);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, position);
						} else {
							requestWriteSettingsForSound(3, position);
						}
					}
					break;
				case 4:
					Intent intent;
					if (shareMenuEnabled) {
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = describeItem(audioItem);
								// An empty description falls back to the listening-to text built
								// with the app name.
								if (text.length() == 0) {
									// The resource is formatted with the station name from
									// appLabelId as its argument.
									text = getString(R.string.listening_to, new Object[]{AppUtils.getStationName(this, appLabelId)});
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							// showDialog(3) triggers onPrepareDialog, which reads this field to
							// start the fetch, so the item must be stored before the call.
							gettingTrackInfoItem = trackItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(position);
						if (downloadItem != null) {
							boolean canDownload = downloadItem.isCacheable();
							// Only cacheable items that are not live streams can be downloaded.
							if (canDownload && !downloadItem.type.isLiveStream()) {
								// When the cache service is bound, it is called directly.
								// Otherwise the same download is requested by starting the service
								// with an action intent, which works while unbound. The AUTOPLAY
								// extra mirrors the third argument of the direct call.
								if (cacheService != null) {
									cacheService.download(downloadItem.uri, false, true);
								} else {
									Intent downloadIntent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", downloadItem.uri);
									downloadIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(position);
						if (downloadItem != null) {
							boolean canDownload = downloadItem.isCacheable();
							if (canDownload && !downloadItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(downloadItem.uri, false, false);
								} else {
									Intent downloadIntent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", downloadItem.uri);
									downloadIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem cancelItem = playlist.getItem(position);
						if (cancelItem != null) {
							cacheService.cancelDownload(cancelItem.uri);
						}
					}
					break;
				case 14:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop apply only when the service is on this playlist and the
					// chosen row is its current track, so they cannot halt another screen's
					// playback.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// Rewind resets the service position only for the current track of this
					// playlist. Either way, the cached copy's stored offset is reset to 0 when the
					// cache service is bound, and the list is redrawn only if something was reset.
					if (audioService != null && playlist != null) {
						boolean handled = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							handled = true;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setOffset(playlist.getUri(position), 0);
							}
						} else if (cacheService != null) {
							handled = true;
							cacheService.setOffset(playlist.getUri(position), 0);
						}

						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(position);
						if (deleteItem != null) {
							// Deletion goes directly to a bound cache service or through a DELETE
							// action intent otherwise, mirroring the download paths.
							if (cacheService != null) {
								cacheService.deleteFile(deleteItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", deleteItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int defaultVolumeStream = 3;
		setToolbarTitle(R.string.Audio275456_activity_title);
		// The music controls are inflated into a ViewStub so the layout lands in this screen's
		// container. The listeners below are attached only to the buttons that exist.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout file instead of
			// taking a new one.
			viewStub.setInflatedId(-1); // NO_ID
			View layout = viewStub.inflate();
			if (layout == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// which saves a layout pass on each redraw.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// appLabelId is resolved only once. applyColorTheme(-1) at the end takes its colors from the
		// theme.
		if (appLabelId == -1) {
			appLabelId = AppUtils.getAppLabelId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) { /* restore state */
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key spelling must match the one written in onSaveInstanceState, or the restore
			// silently yields null.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress or an open dialog both count as pending, which forces a fresh
			// playlist load below.
			trackInfoPending = gettingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored title is pushed to the view at once so the controls do not flash
				// empty text.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		refreshPending = savedInstanceState == null;
		// While the manager is still loading or expanding, no second request is sent. The flags
		// are computed only on a fresh start, because a recreated screen already restored them,
		// and an expansion in progress shows the refresh progress.
		if (Audio275456_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio275456_track_types, R.array.Audio275456_track_files);
				playlistExpandable = needRefreshAction;
			}

			if (Audio275456_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio275456_track_types, R.array.Audio275456_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// The max age is 0 when track info is involved, which forces a reload. Otherwise
				// it is 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved copy up to one day old is
				// reused.
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0;
				} else {
					maxAge = 24 * 60 * 60 * 1000;
				}

				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id is used in expandPlaylist. Playlist.matches comparisons between this
				// screen and the service depend on it staying consistent.
				builder.id = "Audio275456/playlist_759582_672437_275456";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio275456_track_files, R.array.Audio275456_track_titles, R.array.Audio275456_track_descriptions, R.array.Audio275456_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				// A directly built playlist needs no manager round trip, so the adapter is set up
				// at once and the fresh-launch autoplay in refreshAdapter can run.
				playlist = trackBuilder.build();
				refreshAdapter();
			}
		}

		// Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control media volume
		// on this screen.
		setVolumeControlStream(defaultVolumeStream);
		AdHelper.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder = builder.setTitle(R.string.audio_context_menu_track_info);
				builder = builder.setView(trackInfoView);
				builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog(3) creates and prepares it again and starts a new
						// fetch.
						if (Audio275456.this.trackInfoTask != null) {
							Audio275456.this.trackInfoTask.cancel(true);
							Audio275456.this.trackInfoTask = null;
							Audio275456.this.gettingTrackInfoItem = null;
							Audio275456.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				expandRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled so its callback cannot post into a destroyed activity. The
		// service reference is dropped, since the connection is already unbound by onStop.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position and playback state are saved before expanding, so
				// refreshAdapter can restore the scroll when the new list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			case R.id.share:
				String message = "";
				String shareTextUseless;
				// Sharing prefers the service's now-playing text plus the item uri. Without a
				// service track it falls back to the current playlist item, and finally to the
				// listening-to text with the app name.
				if (audioService == null || !audioService.hasTrack()) {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareTextUseless = describeItem(playlist.getCurrentItem());
						message = shareTextUseless;
					}
				} else {
					shareTextUseless = audioService.getNowPlayingText();
					if (shareTextUseless != null && shareTextUseless.length() > 0 &&
							!shareTextUseless.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, shareTextUseless);
					}

					AudioItem curItem = audioService.getCurrentItem();
					if (curItem != null && curItem.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + curItem.uri;
					}
				}

				// A worked case: with no service track and no current item, message stays "", and
				// the text becomes the listening_to string formatted with the station name.
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							new Object[]{AppUtils.getStationName(this, appLabelId)}
					);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				result = false;
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) { // track information
			TextView artistView;
			TextView textView;
			View artistHeading;
			View artistLine;
			View albumHeading;
			View albumLine;
			TextView albumView;
			View yearHeading;
			View yearLine;
			TextView yearView;
			View shoutcastHeading;
			View shoutcastLine;
			TextView shoutcastView;
			View descriptionHeading;
			View descriptionLine;
			TextView descriptionView;
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						// A missing title shows a placeholder instead of hiding the row, so the
						// title row is always visible in this dialog.
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out.
							// Scrolling immediately would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The fetch starts each time dialog 3 is prepared, using the item chosen from the
			// context menu. A stream whose uri equals lastBadUrl skips the network and shows
			// empty metadata.
			final AudioItem audioItem = gettingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewBadUrl(audioItem.uri)) {
						gettingTrackInfoItem = audioItem;
						// Stream info comes from HtmlFetchTask with a stream-specific callback.
						// Its result reaches showTrackInfo on the handler thread.
						HtmlFetchTask task = new HtmlFetchTask(new Audio275456_TrackLoadCallback(this, audioItem));
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, ShoutcastMetadata.empty());
					}
				} else {
					gettingTrackInfoItem = audioItem;
					TrackInfoListener trackInfoListener = new Audio275456_TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackInfoListener);
						trackInfoTask = task;
						try {
							String uri = audioItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// The asset path joins the playlist folder and the uri. For example,
							// folder "audio" and uri "a.mp3" give "audio/a.mp3", while a null or
							// empty folder leaves the uri unchanged.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio275456_TrackInfoFallbackRunnable(this, audioItem));
							}
						}
					} else {
						MetadataFetchTask task = new MetadataFetchTask(trackInfoListener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				if (handler != null) {
					// The removal is posted rather than done inside this callback, so it runs
					// after the dialog has finished being prepared.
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
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				MenuItem menuPart = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuPart != null) {
					menuPart.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				MenuItem menuPart = submenu.findItem(id);
				if (menuPart != null) {
					menuPart.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean ret;
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0) {
					ret = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
					if (ret) {
						setSystemSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case 2:
				if (grantResults.length > 0) {
					ret = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
					if (ret) {
						setSystemSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 3:
				if (grantResults.length > 0) {
					ret = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
					if (ret) {
						setSystemSound(pendingPosition, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus playlistStatus = Audio275456_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart in progress, and onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View viewExtra = trackInfoView.findViewById(R.id.scrollview);
			if (viewExtra != null) {
				trackInfoScrollY = viewExtra.getScrollY();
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
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// The START action and player type 0 go with the bind intent, so onBind sees the same
			// extras as a started play intent.
			Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// updateSeekBar runs now and again when the service connects, because the service may
		// already be known from an earlier bind.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio275456_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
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

		trackTitleView = null;
		seekBar = null;
		collapseRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles cache entries with the playlist and the current playback off the UI thread,
	 * reading the activity's fields directly. activity must be set before execute. The result is
	 * whether any entry changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio275456 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean anyUpdated;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean checkCachedFiles = CacheSettings.isCleanupEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				String trackUri;
				if (activity.audioService != null) {
					// This flag is true when the service is playing this playlist. Otherwise
					// currentItem is AudioItem.empty(), the value each row is compared against.
					boolean sameTrackPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (sameTrackPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int count = activity.playlist.size();
					anyUpdated = false;
					// The loop checks isCancelled between items so that onStop's cancel ends the
					// scan early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							trackUri = item.uri;
							boolean sameState = item.isSameAs(currentItem);
							if (activity.cacheService.contains(trackUri)) {
								CacheItem matchingCache = activity.cacheService.getItem(trackUri);
								// With checkCachedFiles on, an entry whose cache file is gone is marked
								// unavailable.
								if (matchingCache.available && checkCachedFiles && !activity.isCacheFilePresent(trackUri)) {
									activity.cacheService.setAvailable(trackUri, false);
									anyUpdated = true;
								}

								CacheItem.CacheState cacheState = matchingCache.state;
								// With auto-download on, entries still QUEUED are started, but
								// only for cacheable, non-live items.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && !(sameTrackPlaying && sameState)) {
									activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									anyUpdated = true;
								}
							}

							// The current track's cache status is set to match the service:
							// STREAMING or PLAYING while playing, and PAUSED while paused.
							if (sameTrackPlaying && sameState) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
										anyUpdated = true;
									} else {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
										anyUpdated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
									anyUpdated = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the missing-file check runs.
					int count = activity.playlist.size();
					anyUpdated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							trackUri = item.uri;
							if (activity.cacheService.contains(trackUri) && activity.cacheService.getItem(trackUri).available
									&& checkCachedFiles && !activity.isCacheFilePresent(trackUri)) {
								activity.cacheService.setAvailable(trackUri, false);
								anyUpdated = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.cacheService;
				}
				anyUpdated = false;
			}

			return new Boolean(anyUpdated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task skips the redraw, since the activity may already be stopped.
			Boolean anyUpdated = (Boolean) result;
			if (!isCancelled() && anyUpdated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * A loaded or expanded list replaces this screen's playlist, keeping the user's stored
		 * repeat and shuffle modes, and is synced to the service. A list that was not loaded
		 * triggers a fresh expansion. An expansion error collapses the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Reads as: no service, OR (the service has a playlist AND it does not match
				// ours). In either case the service is not handed the new list, so another
				// screen's playback is left alone.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio275456_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved back at once, with the modes just applied.
					savePlaylist();
					if (updateService) {
						// Reaching this call implies audioService is non-null, because
						// updateService is false whenever it is null.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy is usable, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio275456_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				collapseRefreshAction();
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra is a PlaylistStatus name, and only ERROR_EXPANDING has an
					// effect here.
					PlaylistStatus errorLevelEnum = PlaylistStatus.valueOf(status);
					switch (errorLevelEnum) {
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;
						default:
							break;
					}
				}
			}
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service is playing this playlist, so another screen's
		 * playback does not update these controls. A state change also redraws the list so row
		 * highlights follow the service.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.STATE");
					intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(stateString);
					switch (stateEnum) {
						// Preparing resets progress to 0:00 and shows the pause button, since
						// playback is about to start.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							// The seek bar may have been dropped by onStop, so it is looked up
							// again before being reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A stopped player blanks the title unless the title already reads as
							// "no track".
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.stop();
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text becomes "no track". A non-empty one is blanked
					// when the service is stopped and the title is not already "no track",
					// matching the Stopped case above.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.symelia.pikatperkutut.kututjuara.broadcast.ERROR".equals(action)) {
					String errorText = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
	}

	private boolean hasCellularRadio() {
		// A missing TelephonyManager is counted as having a radio. Only PHONE_TYPE_NONE counts as
		// having none.
		TelephonyManager tm;
		boolean hasRadio;

		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		hasRadio = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasRadio;
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) writing system settings needs no runtime grant, so it is treated as
		// writable.
		boolean settingsWritable;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			settingsWritable = true;
		} else {
			settingsWritable = Settings.System.canWrite(this);
		}

		return settingsWritable;
	}

	private void expandPlaylist() {
		// Gives the manager an empty playlist that carries this screen's id and modes. The manager
		// then expands the resource arrays into it, saves the result to the JSON file, and reports
		// back with PLAYLIST_EXPANDED.
		Intent intent;
		Playlist.PlaylistBuilder builder;
		intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275456_PlaylistManager.class);
		builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio275456/playlist_759582_672437_275456";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio275456_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275456_track_files);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275456_track_titles);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275456_track_descriptions);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275456_track_types);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275456_playlist.json");
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		expandRefreshAction();
	}

	private void expandRefreshAction() {
		// With no menu item yet, the request is remembered in startProgressWhenReady for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when both sides exist and the service's playlist matches ours. Controls and
		// broadcasts use this to tell whether they act on this screen's playback.
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist other = audioService.getPlaylist();
			if (playlist.matches(other)) {
				result = true;
			}
		}
		return result;
	}

	private boolean isCacheFilePresent(String uri) {
		// A cached file counts as present only with a bound cache service and a non-empty uri
		// whose mapped path exists on disk.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	// Hands the new playlist to the service, keeping the service's current track selected when it is in the new list
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist curPlaylist = audioService.getPlaylist();
			if (curPlaylist != null) {
				// When the service's playlist is not the one this screen holds but does match the
				// new one, the service's current track is carried over. If none of the lookups
				// finds it, index stays invalid and the new list keeps its own position.
				Playlist.sync();
				if (!curPlaylist.isSame(playlist)) {
					if (!curPlaylist.matches(newPlaylist)) {
						// A service playing an unrelated list is left untouched, and the method
						// returns before calling setPlaylist.
						return;
					}
					int index = curPlaylist.getCurrentIndex();
					// The stored index is trusted only if it still points at the service's current
					// item. Otherwise the item is searched for in the new list, first as an object
					// and then by uri.
					if (index == -1 || !AudioItem.areSame(curPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							index = newPlaylist.indexOf(curItem);
							if (index == -1) {
								index = newPlaylist.indexOf(curItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the new list reflects whether the service is
				// playing, paused or stopped.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setSoundWithPermission(int requestCode, int position) {
		// Stores the request and its position before any prompt, because the answer arrives later
		// through the dialog or onRequestPermissionsResult.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		// Without the permission, the request code 1,
		// 2 or 3 is passed on, so onRequestPermissionsResult can pick the sound type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Any other outcome drops the pending request.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio275456.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});
			} else {
				// The sound code 1, 2 or 3 is used as the permission request code, and
				// onRequestPermissionsResult maps it back to a sound type.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// With permission already granted, the sound is set at once and the pending request is
			// cleared.
			switch (requestCode) {
				case 1:
					setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSystemSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	private void requestWriteSettingsForSound(int permissionCode, int position) {
		// Explains the need and, on OK, opens the system write-settings screen for this package
		// with request code 50. A negative answer, any other button or a cancel clears the pending
		// request.
		pendingRequestCode = permissionCode;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.symelia.pikatperkutut.kututjuara"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	private void setSystemSound(int position, int ringtoneSound) {
		// Sounds are set only while external storage is mounted. Live streams are refused,
		// and so is a ringtone on a device without a phone radio.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem trackItem;
				if (playlist.isValidIndex(position)) {
					trackItem = playlist.getItem(position);
				} else {
					trackItem = null;
				}

				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								new Object[]{getSoundTypeName(ringtoneSound)}),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularRadio() && ringtoneSound == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService gets the item, the playlist folder for resolving
						// asset paths, and the RingtoneManager type. Its result comes back as a
						// broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_ITEM", trackItem);
						intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_TYPE", ringtoneSound);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					new Object[]{getSoundTypeName(ringtoneSound)}),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		// Maps the three RingtoneManager types to display names for messages. Any other type
		// throws IllegalArgumentException.
		String soundTypeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	/**
	 * This and the next two static helpers let the info callback classes reset this activity's
	 * fetch state.
	 */
	static void clearTrackInfoTask(Audio275456 activity) {
		activity.trackInfoTask = null;
	}

	static void resetTrackInfoScroll(Audio275456 activity) {
		activity.trackInfoScrollY = 0;
	}

	static void clearTrackInfoItem(Audio275456 activity) {
		activity.gettingTrackInfoItem = null;
	}

	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		// Clears the fetch state at once. A null metadata posts the error runnable. Otherwise the
		// posted runnable removes the progress dialog, fills the info strings and shows dialog 2.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null && metadata == null) {
			handler.post(new Audio275456_TrackInfoErrorRunnable(this));
		} else if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String crlf = System.getProperty("line.separator");
					// Metadata is compared by identity with ShoutcastMetadata.empty(). A non-zero
					// status shows the online text.
					if (metadata != null && metadata != ShoutcastMetadata.empty()) {
						// For example, item title "T" and song title "S" give "T", two line
						// separators, then "S". An empty song title leaves just "T".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String onlineStatus;
						// A non-zero status is shown as online and zero as offline, followed by
						// lines for current and unique, peak and maximum listeners, and bitrate.
						if (metadata.status != 0) {
							onlineStatus = getString(R.string.metadata_status_online);
						} else {
							onlineStatus = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = onlineStatus + crlf +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Only the description is taken from the item. Artist, album and year are
					// blanked, so those rows are hidden for stream info.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the text can still be saved and
		// restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void savePlaybackState() {
		// Stores the first fully visible row, with -1 (none) becoming 0, plus the playlist's
		// player state and current index. refreshAdapter reads listIndex back to restore the
		// scroll.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) { // NO_POSITION
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					// commit writes synchronously, so the values are on disk before a pause can be
					// followed by process death.
					editor.commit();
				}
			}
		}
	}

	private String describeItem(AudioItem item) {
		// Builds the share text. For example, title "Song", artist "A" and year "1999" with no
		// album gives "Song (A, 1999)". A remote item then gets " " plus its uri. A missing title
		// uses the uri, or "". The result is wrapped in the listening_to string.
		String result;
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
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
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
			result = title;
		} else {
			result = "";
		}
		return getString(R.string.listening_to, new Object[]{result});
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The mode lives in preferences shared under the AudioActivity name, with OFF as the
		// default. The playlist, service and OFF fallbacks apply only when no preferences object
		// is returned.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
		// default.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
		// Applies the mode to this playlist and the service's, shuffling both when SHUFFLE is
		// chosen. The service's list is not reshuffled if it already has the same order as ours,
		// so the two lists stay in step. The choice is then stored and shown.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist curPlaylist;
		if (audioService != null) {
			curPlaylist = audioService.getPlaylist();
		} else {
			curPlaylist = null;
		}
		if (curPlaylist != null) {
			curPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !curPlaylist.hasSameOrder(playlist))) {
				curPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		String prefsName = "com.symelia.pikatperkutut.kututjuara.AudioActivity";
		SharedPreferences prefs = getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				String prefKey = "PLAYLIST_MODE";
				String shuffleModeValue = shuffleMode.name();
				prefsEdit.putString(prefKey, shuffleModeValue);
				prefsEdit.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		// The icon for SEQUENTIAL and the default case is set explicitly. SHUFFLE only recolors,
		// so it keeps the current drawable.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffle) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		// ONE_TRACK gets its own icon. OFF and ALL_TRACKS share the plain repeat icon and differ
		// only in color.
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeat) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
		// The service receives the mode directly, since it may be playing a list object other than
		// this.playlist.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		String prefsName = "com.symelia.pikatperkutut.kututjuara.AudioActivity";
		SharedPreferences prefs = getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				String prefKey = "REPEAT_MODE";
				String modeName = repeatMode.name();
				prefsEdit.putString(prefKey, modeName);
				prefsEdit.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	private void showToast(String message) {
		// Empty and null messages are ignored. The single toast is created once and its text
		// replaced each time.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	private void refreshAdapter() {
		// Creates the adapter on first use and otherwise swaps its playlist. It then scrolls to
		// the row saved by savePlaybackState and runs the fresh-launch autoplay once.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				int layoutId = R.layout.audio_list_row_audio275456;
				recyclerView.setAdapter(
						new PlaylistAdapter(this, this, this, playlist, layoutId)
				);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean inSameInstance;
				if (playlist.matches(audioPlaylist)) {
					inSameInstance = true;
				} else {
					inSameInstance = false;
				}
				// Same rule as in onServiceConnected: stopped, or paused on a different list,
				// starts track 0. Clearing refreshPending afterwards keeps the other path from
				// starting it again.
				if (audioService.isStopped() || audioService.isPaused() && !inSameInstance) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	private void applyColorTheme(int defaultColor) {
		// With -1, the active color is the toolbar theme's text color, and it is left unchanged if
		// that theme cannot be resolved. Any other value is used as given. The inactive color is
		// derived from the active one when the theme resolves, and otherwise equals it.
		int id;
		if (defaultColor == -1) {
			id = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (id != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, id));
			}
		} else {
			activeColor = defaultColor;
		}
		inactiveColor = activeColor;
		id = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if (id != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, id), activeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// The shuffle and repeat buttons start with the inactive color. updateShuffleIndicator
			// and updateRepeatIndicator recolor them for the active modes.
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to read the saved JSON file if it is no older than maxAgeMillis. The
		// answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.action.LOAD", null, this, Audio275456_PlaylistManager.class);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275456_playlist.json");
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275456.PlaylistManager.action.SAVE", null, this, Audio275456_PlaylistManager.class);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275456_playlist.json");
		// The manager reads the playlist from its static slot, so it must be set before the
		// service is started.
		Audio275456_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void playTrackAt(int position) {
		// Moves this playlist's cursor first, so the adapter highlight and the index sent to the
		// service agree.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(position);
		} else {
			item = null;
		}
		// Nothing is sent without an adapter item or a bound service. Otherwise the service gets
		// this playlist and a play intent with the track index.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the title view makes updateSeekBar fetch the new now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				// If not yet bound, the play intent is reused to bind, so the connection callback
				// later runs updateSeekBar. Otherwise updateSeekBar runs now.
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private static String getEventName() {
		// The result is always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private boolean isNewBadUrl(String url) {
		// A null url counts as not new. Any other url is new unless it equals lastBadUrl.
		boolean result = false;
		if (url != null) {
			result = !url.equals(lastBadUrl);
		}
		return result;
	}

	private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which switches on the button it receives.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder = dialogBuilder.setMessage(message);
		dialogBuilder = dialogBuilder.setPositiveButton(android.R.string.ok, listener);
		dialogBuilder = dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
		dialogBuilder = dialogBuilder.setOnCancelListener(cancelListener);
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only when playing is requested and the service is on this
		// playlist. Otherwise the play button is shown.
		boolean result;

		if (playing) {
			result = isPlayingCurrentPlaylist();
		} else {
			result = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(result ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(result ? View.VISIBLE : View.GONE);
		}
	}

	private void updateSeekBar() {
		// Looked up on every call because onStop drops the reference. With the service on this
		// playlist, max is the duration, progress and time texts come from the service (-1 shows
		// 0:00), and the progress loop starts if playing. Otherwise the bar is disabled.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					position = audioService.getDuration();
					if (position != -1) {
						setTotalTimeText(TimeFormatter.format(position));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when this playlist is the one playing.
						// The time text follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				// Play and pause visibility is synced here because the bind or a resume may find
				// the service already playing.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
}
