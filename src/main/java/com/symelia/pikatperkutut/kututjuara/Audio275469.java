/*
 * Runs an audio-player screen that lists the tracks of one playlist and controls a bound
 * AudioService by sending it play, pause, stop, previous and next intents. The screen mirrors the
 * service on a seek bar, a title label and play/pause buttons, using a one-second polling loop
 * plus broadcasts received while the service plays this same list. The playlist is either built at
 * once from resource arrays or loaded or expanded by a playlist manager service, whose broadcasts
 * install it, sync it with the audio service and save it. Shuffle and repeat modes live in a
 * shared preferences file and are pushed to both the local list and the service. Row context menus
 * set ringtones after permission steps, share text, show fetched track info or drive the cache
 * service. onStart binds both services and registers the receivers, and onStop undoes all of it,
 * so the service reference is only usable between a connection callback and onStop.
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
import com.symelia.pikatperkutut.kututjuara.Playlist.RepeatMode;
import com.symelia.pikatperkutut.kututjuara.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the row click and row context-menu
 * listener handed to PlaylistAdapter in setupList.
 */
public class Audio275469 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * -1 means the label id is not resolved yet; onCreate fills it from AppUtils.getAppLabelId,
     * and the share fallbacks pass it to AppUtils.getStationName.
     */
    int appLabelId = -1;
    private static boolean isEnabled = true;
    /**
     * Static, so all instances of this screen share one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // ToolBar
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set by onToolbarSwatchReady only when it receives a real color, and painted onto the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view exists yet. It is saved
     * and restored across recreation, and the audio receiver compares it with the no_track string
     * to decide whether a stopped player blanks the title.
     */
    private String statusText;

    // Activity
    private Playlist playlist;
    /**
     * Created in onCreate. savePosition reads the first fully visible row from it, and setupList
     * scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * True only when the activity starts without saved state. Whichever of setupList or
     * onServiceConnected first has both a playlist and a service may autoplay track 0, and each
     * clears the flag so later list loads or rebinds do not restart playback.
     */
    private boolean initialLoad;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int lastRotation = -1;

    // Audio Service
    private AudioService audioService;
    /**
     * The default is replaced in each onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBinding is raised before bindService so that onStart does not bind a second time
     * while a connection is still pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Audio Cache Service
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache-service binding so onStart binds it once and onStop unbinds only what was
     * bound.
     */
    private boolean cacheServiceBound;
    private CacheLoader cacheTask;
    /**
     * A new task is started on each cache-service connection, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers when
     * the field is null, and onStop unregisters and nulls it, which keeps each register paired
     * with one unregister.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Playlist
    private boolean playlistExpandable;
    /**
     * One Toast is reused, so quick repeated mode toggles replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    // Menu
    private MenuItem refreshMenuItem;
    /**
     * Overwritten by applyToolbarColors during onCreate; used to tint the transport controls and
     * the indicators of an active mode.
     */
    private int activeColor = -536870913;
    /**
     * Derived from activeColor through the toolbar theme; tints the shuffle and repeat indicators
     * when their mode is off.
     */
    private int inactiveColor = -536870913;

    // Flags and preferences
    private boolean configRetained;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean progressWhenReady;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is kept in the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * True only for expandable playlists; decides whether the refresh item stays in the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate the context menu entries and the share action; the class only reads them,
     * so all of those entries are offered.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled by each blinker tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the track-info results and errors, run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Each tick shows the time label when the flag was true and hides it when false, then flips
     * the flag. The audio receiver starts it on Preparing, Playing and Stopped and stops it on
     * Paused, as does the service connection when it finds the player paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            // The label is looked up lazily by setCurrentTime, so it can still be missing when a
            // tick arrives.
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
     * Polls the service for its position once per second. It reschedules itself through
     * seekBar.postDelayed only while the service reports playing, so the loop ends on its own
     * after pause or stop; updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position to report; the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Track info dialog
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem gettingTrackInfoItem;
    TrackInfoLoader trackInfoTask;
    volatile String lastBadUrl;

    private void expandPlaylist() {
        Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275469_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio275469/playlist_759582_672437_275469";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio275469_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275469_track_files);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275469_track_titles);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275469_track_descriptions);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275469_track_types);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275469_playlist.json");
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.action.LOAD", null, this, Audio275469_PlaylistManager.class);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275469_playlist.json");
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void setupList() {
        if (recyclerView != null) {
            // The activity is passed as context, row click listener and row context-menu listener;
            // later calls keep the adapter and only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio275469);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Reads the activity's own private preferences, the same store savePosition writes the
            // "listIndex" row to; with nothing saved the list scrolls to row 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listScrollPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listScrollPosition);
                }
            }

            // On a fresh start, playback of track 0 begins if the service is stopped, or
            // if it is paused on a different list. Either way the flag is cleared after the first
            // list arrives.
            if (initialLoad && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Get the repeat mode for the current playlist. The priority is
     * <ol>
     * <li>From the settings in {@link android.content.SharedPreferences SharedPreferences} if there is one.</li>
     * <li>From the currently assigned playlist</li>
     * <li>From the audio service</li>
     * <li><code>Playlist.RepeatMode.OFF</code></li>
     * </ol>
     *
     * @return The repeat mode.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;

        // This named preferences file is shared by getRepeatMode, getShuffleMode, setRepeatMode
        // and setShuffleMode, and is separate from the activity preferences that hold the list
        // position.
        SharedPreferences sharedPreferences = getSharedPreferences("com.symelia.pikatperkutut.kututjuara." + "AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Because getString falls back to the OFF name, result is set whenever the preferences
            // object exists; valueOf throws IllegalArgumentException if the stored text is not a
            // RepeatMode constant.
            String repeatModeName = sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(repeatModeName);
        }

        // The playlist, service and OFF fallbacks are reached only when getSharedPreferences
        // yields null.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Get the shuffle mode for the current playlist. The priority is
     * <ol>
     * <li>From the settings in {@link android.content.SharedPreferences SharedPreferences} if there is one.</li>
     * <li>From the currently assigned playlist</li>
     * <li>From the audio service</li>
     * <li><code>Playlist.ShuffleMode.SEQUENTIAL</code></li>
     * </ol>
     *
     * @return The shuffle mode.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.symelia.pikatperkutut.kututjuara." + "AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Falls back to the SEQUENTIAL name when nothing is stored, so as with repeat mode the
            // later fallbacks run only without a preferences object, and an unknown stored name
            // makes valueOf throw.
            String shuffleModeName = sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(shuffleModeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Turns a RingtoneManager type into the label used in error toasts; any other value throws
     * IllegalArgumentException, and setRingtone only receives TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM from this class.
     */
    private String getTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    private void setTrackTitle(String item) {
        // Recorded before the view lookup so the text survives in saved state even when the layout
        // has no title view yet.
        statusText = item;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(item);
        }
    }

    /**
     * Marks the row current, then, only if the adapter has an item at that row and the service is
     * connected, hands this list to the service and starts the play action with the row as
     * TRACK_INDEX. With no service nothing is played. recyclerView must already be set, which
     * onCreate does.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Hands over with startIndex 0 and autoplay off, so the explicit TRACK_INDEX of
                // the intent below selects the track.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBar fill in the
                // service's now-playing text, because it only sets the title while titleView is
                // null.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    // Binding with the play intent also records the binding as pending, so onStart
                    // does not bind again.
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks the seek bar up afresh on each call, since onStop nulls it. With no service or a
     * service playing another list the bar is disabled; otherwise it takes the track duration as
     * its max, shows position and total time, restarts the polling loop when playing, installs the
     * drag listener and updates the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // Without a track only the progress resets; the time labels keep their last text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // A duration of -1 means unknown, shown as 0:00.
                    if (totalTime != -1) {
                        String totalTimeStr = TimeFormatter.format(totalTime);
                        setTotalTime(totalTimeStr);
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
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by the polling loop and
                        // broadcasts, so only a drag seeks; the seek itself also requires the
                        // service to play this list.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // audioService is non-null here because the enclosing branch was taken only with a
                // connected service.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Resolves the label once and caches it; a layout without the view makes the call a no-op.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row index is valid,
     * the item is not a live stream and, for ringtones only, the device has a phone radio. Each
     * failure shows a long toast and sends nothing; on success SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int selectedItemId, int ringtoneType) {
        boolean validActions = true;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(selectedItemId)) {
                    item = playlist.getItem(selectedItemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        validActions = false;
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        validActions = false;
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    validActions = false;
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                validActions = false;
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

            // playlist is non-null here because every path that leaves validActions true passed
            // the playlist check.
            if (validActions) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * telephony service also counts as a phone.
     */
    private boolean hasCellularPhone() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    private static String getEventName() {
        // Lower-casing "Audio" gives the fixed result "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row, the player state name and the current track index in the
     * activity's private preferences; onPause and the refresh action call it, and setupList later
     * reads the row back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as an empty list or a row taller than the screen, so row 0 is stored instead.
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a local playlist exist and Playlist.matches accepts the
     * service's list; this gates the seek bar, the pause button, previous/next routing and the
     * audio broadcast receiver.
     */
    private boolean isServicePlayingPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                result = playlist.matches(audioServicePlaylist);
            }
        }
        return result;
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Stores the pending request and row, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles
     * by continuing to the storage permission step; negative and cancel reset both pending values
     * to -1.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = null;
                // showConfirmDialog passes this listener for both buttons, so the which value is
                // what tells OK from Cancel.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.symelia.pikatperkutut.kututjuara"));
                        Audio275469.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(prompt, listener, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the context menu group ids and map to ringtone, notification and
        // alarm; the row comes from pendingPosition, stored before the request. For example,
        // choosing the notification entry on row 4 requests with code 2, and a grant calls
        // setRingtone(4, TYPE_NOTIFICATION).
        switch (requestCode) {
            case 1:
                // An empty grant array, as for an interrupted request, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing after the switch covers grants, denials and codes handled by the base class
        // alike.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Expands the refresh item's action view as a progress indicator; if the menu has not been
     * created yet, progressWhenReady defers the request to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a deferred progress request is dropped too.
        progressWhenReady = false;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing; otherwise the single reused toast gets the new text.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves the OK and Cancel buttons, while back or an outside touch goes
        // to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(prompt).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Update the visibility of the play/pause buttons.
     *
     * @param isPlaying True if the player is playing; otherwise false.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible. Pause shows only when playing and the service
        // plays this list, so a service playing another list leaves play visible even while sound
        // is playing.
        boolean showPause = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Play hands this list to the service and starts at its current index, or 0 without a list;
     * pause and stop send service actions. Previous and next go to the service when it plays this
     * list, otherwise they only move the local current index and redraw. Shuffle toggles between
     * two modes and repeat cycles through three.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked for index 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX", index);
                    intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // The service plays another list, so only the highlighted row moves and no
                    // playback starts.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // A two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with a toast.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
                // each step with its own toast.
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
                }
            }
        }
    }

    /**
     * A color of -1 means take the text color of the theme's toolbar_theme; any other value is
     * used directly. The inactive color defaults to the active one and is refined through the same
     * theme. Transport controls, title and time labels get the active color, and the shuffle and
     * repeat indicators start inactive until their update methods retint them.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeResId));
            }
        } else {
            activeColor = color;
        }

        // When the theme attribute resolves to 0, the inactive color stays equal to the active
        // one.
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbarThemeResId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its color with the filter color.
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

    /**
     * Applies the mode to the local list, shuffling it when turned on, and to the service's own
     * list object. The service's list is shuffled only when hasSameOrder reports that its order
     * differs from the local list, or when there is no local list. The mode is then shown, stored
     * under PLAYLIST_MODE and announced when a message is given; the options menu passes null, so
     * it stays silent.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean mustShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (mustShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.symelia.pikatperkutut.kututjuara." + "AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the plain shuffle icon with the inactive tint; SHUFFLE
     * keeps the current icon and only switches to the active tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service takes the mode through its own setter rather than through its playlist object,
     * the local list keeps a copy, and the choice is stored under REPEAT_MODE so getRepeatMode
     * finds it next time.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.symelia.pikatperkutut.kututjuara." + "AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
     * differ only by inactive versus active tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a RecyclerView row with no adapter position (-1), are
        // ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu item id is the row position and the group id encodes the action: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share; onContextItemSelected decodes both.
     * An invalid row index adds nothing, and track info is offered only when the row has an item.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only on devices with a phone radio, matching the check
                // setRingtone repeats.
                if (ringtoneEnabled && hasCellularPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is pinned to the action bar with its icon; otherwise
        // it is removed.
        if (shareMenuEnabled) {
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

        // The item is stored before showRefreshAction runs, so a deferred progress request expands
        // it instead of only setting the flag again; non-expandable lists lose the refresh item
        // entirely.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * An item id of -1 goes to the base class; otherwise the id is the row and the group selects
     * the action. Groups 1 to 3 pass through write-settings and storage permission before
     * setRingtone, 4 shares, 6 opens track info, 11 to 13 and 19 drive the cache, 14 and 15 play
     * the row, 16 to 18 pause, stop or restart it, and any other group falls back to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == -1) {
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // On API 23 and later a missing write-settings grant comes first; the
                        // storage step then resumes from onActivityResult.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                case 4:
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // An empty text falls back to the station name from the app label.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppUtils.getStationName(this, appLabelId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            // Dialog 3 is the progress dialog; preparing it is what starts the
                            // metadata fetch for gettingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Only cacheable, non-live items are downloaded. The bound service is
                        // called directly; before it connects a DOWNLOAD intent carries the same
                        // request, with AUTOPLAY true here and false for group 12.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // Cancelling needs the bound cache service; without it the request
                                // is dropped.
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Acts only when this list is the service's and the row is its current
                        // track; other rows are ignored silently.
                        boolean pause = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (pause) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean stop = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (stop) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        // For the playing track the service seeks to 0 and the cached offset for
                        // its URI is set to 0; for any other row only the cached offset is reset,
                        // which needs the cache service. The list redraws only when something was
                        // changed.
                        boolean restartTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (restartTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setOffset(playlist.getUri(id), 0);
                            }
                            updateList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setOffset(playlist.getUri(id), 0);
                                updateList = true;
                            }
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                // Before the cache service connects, deletion is requested through
                                // a DELETE intent instead.
                                Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // With a service track, the service's now-playing text is used unless empty or equal to
        // no_track, wrapped in listening_to, and a remote item's URI follows after a space.
        // Without a track the local current item goes through buildNowPlayingText, and an empty
        // result falls back to the station name.
        if (itemId == R.id.share) {
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppUtils.getStationName(this, appLabelId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            // This entry always answers with the no_current_track toast.
            String message = getString(R.string.no_current_track);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle entries leave handled false, so the base class also receives them.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat entries act only with a playlist; otherwise they fall through to the base
            // class.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding so setupList can restore it when the
            // rebuilt list arrives.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entry that matches the current modes each time the menu opens; for
     * example ONE_TRACK checks repeat_mode_single, and any unmatched repeat mode keeps the
     * repeat_mode_off default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int submenuId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = subMenu.findItem(submenuId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int submenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        submenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = subMenu.findItem(submenuId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the activity as handing over a configuration instance; onPause clears the flag
        // again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275469_activity_title);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons and the list, and restores track-info and refresh
     * state. If the manager is already loading, no second load starts and progress shows only
     * while it expands. Otherwise an expandable list is loaded from its saved file, and a fixed
     * list is built from resources and shown at once. Volume keys, the content ad, rotation and
     * toolbar colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275469_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 lets the inflated layout keep its own id instead of taking a
            // new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppLabelId(this);
        }

        boolean isTrackInfoInProgress = false;
        if (savedInstanceState != null) {
            // These keys mirror the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was interrupted by recreation, which counts as track info
            // in progress.
            if (gettingTrackInfoItem != null) {
                isTrackInfoInProgress = true;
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
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start may autoplay; a recreated activity keeps whatever the service is
        // doing.
        initialLoad = savedInstanceState == null;

        if (Audio275469_PlaylistManager.isLoading(this)) {
            // Expandability is recomputed only on a fresh start; a recreated activity keeps the
            // restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio275469_track_types, R.array.Audio275469_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                } else {
                    needRefreshAction = false;
                }
            }
            if (Audio275469_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio275469_track_types, R.array.Audio275469_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; while track info is shown or being
                // fetched the manager is passed 0 instead.
                long acceptableAgeMillis = 0;
                if (!showingTrackInfo && !isTrackInfoInProgress) {
                    acceptableAgeMillis = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(acceptableAgeMillis);
            } else {
                // Uses the same playlist id string as expandPlaylist, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio275469/playlist_759582_672437_275469";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio275469_track_files,
                        R.array.Audio275469_track_titles, R.array.Audio275469_track_descriptions,
                        R.array.Audio275469_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupList();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        int adLayoutId = R.id.contentAdLayout;
        AdHelper.showContentAd(this, (LinearLayout) findViewById(adLayoutId));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; removeDialog(3) makes the next
                        // showDialog(3) build a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = pd;
                break;
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the info dialog.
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
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackInfoTextView.setText(trackInfoTitle);
                        } else {
                            trackInfoTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog lays out the new
                                // text; it restores the offset saved across recreation.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch, so each showDialog(3) begins a new one. Live
            // streams fetch the page at the stream URL, unless it matches lastBadUrl, in which
            // case empty metadata is shown. Other items read metadata from the URL or from the
            // bundled asset.
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL equal to lastBadUrl is not fetched again and shows empty metadata
                    // immediately.
                    if (isNewBadUrl(item.uri)) {
                        gettingTrackInfoItem = item;
                        String url = item.uri;
                        TrackLoadCallback listener = new TrackLoadCallback(this, item);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] {url});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback(this, item);
                    if (!item.isAsset()) {
                        String url = item.uri;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {url});
                    } else {
                        String assetPath = item.uri;
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // With folder "audio" and uri "a.mp3" the asset path becomes
                        // "audio/a.mp3"; a null or empty folder leaves the uri unchanged.
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        try {
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    }
                }
            } else {
                // Without an item to fetch, such as a dialog restored with no saved item, the
                // error runnable is posted instead.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Clears the running-task state first. Null metadata posts the error runnable; otherwise, on
     * the UI thread, the progress dialog is removed, the fields are filled, the scroll offset is
     * reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null && metadata == null) {
            uiHandler.post(new TrackInfoErrorRunnable(this));
        } else if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // Compared by reference with ShoutcastMetadata.empty(). With real metadata and song "B"
        // for item "A" the title becomes "A", two line separators, then "B"; the status section
        // lists online or offline (non-zero status), current and unique listeners, peak, max and
        // bitrate, one per line.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so onPrepareDialog hides those sections and
        // only the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewBadUrl(String url) {
        // A null lastBadUrl makes any non-null URL new; a null URL is never new.
        return url != null && !url.equals(lastBadUrl);
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        gettingTrackInfoItem = null;
    }

    /**
     * Without a title, the text is the URI or an empty string. With a title, non-empty artist,
     * album and year follow in parentheses joined by ", ", and a remote item's URI is appended.
     * For title "T", artist "A", year "1999" and a local item the inner text is "T (A, 1999)". The
     * result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlayingText = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title == null || title.length() == 0) {
                nowPlayingText = currentItem.uri;
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = "";
                } else {
                    nowPlayingText = currentItem.uri;
                }
            } else {
                nowPlayingText = title;
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch and drops the service reference; unbinding already happened in
        // onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground.
        savePosition();
        configRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh here: EXPANDED status rebuilds the list, SAVED reloads the
        // file with a one-day maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio275469_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long acceptableAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(acceptableAgeMillis);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // no offset is written and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type, binds the audio service with the START action unless bound or
     * binding, binds the cache service, and creates and registers the three receivers when absent.
     * updateSeekBar runs before the asynchronous connection, so the bar starts disabled until
     * onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter intentFilter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceRef and is kept until onDestroy.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service stops the time label from blinking.
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list that matches replaces the local list object, so the
                // rows show the service's current index and order; an empty or missing service
                // list receives the local one; a different non-empty list leaves both untouched.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A fresh start autoplays track 0 once the service is available, if the service is
                // stopped or paused on a different list, then clears the flag so later binds do
                // not restart playback.
                if (initialLoad) {
                    boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Starts loading the cache index file, then a CacheSyncTask that reconciles cache
            // states with the list rows.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueLoad("Audio275469_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio275469.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // cacheTask is cleared here as well as the bound flag.
            cacheTask = null;
        }

    };

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio275469_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are dropped so the next updateSeekBar and setTrackTitle look them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Places the current playlist in the manager's static slot, then sends SAVE naming the
     * playlist JSON file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.action.SAVE", null, this, Audio275469_PlaylistManager.class);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275469_playlist.json");
        Audio275469_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and playback state when it plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a list. If the service has a list other than the
        // activity's that does not match the new one, it returns without handing over. For a
        // matching list, the service's current index is reused when its item is still the
        // service's current item, else the current item is searched by item and then by URI; for
        // example index 2 holding the current item gives the new list index 2. The service's state
        // is copied over and the list handed over with startIndex 0.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.isSame(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            // Without a current item the index stays -1, which isValidIndex
                            // rejects, so the new list keeps its own index.
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int transitionTextColor) {
        // -1 means no swatch color, leaving the controls bar unpainted; the text color still goes
        // to applyToolbarColors, where -1 means theme colors.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsBar != null) {
                musicControlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(transitionTextColor);
    }

    /**
     * Runs in the background over every row, reading the activity's fields directly. It marks
     * cached files unavailable when cleanup is on and the file is gone, downloads queued items
     * when auto-download is on, and resets PLAYING or STREAMING rows to STOPPED unless they are
     * the service's current track. That track gets STREAMING, PLAYING or PAUSED. It returns
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio275469 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean checkCachedFiles = CacheSettings.isCleanupEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem audioItem = null;
                    if (isCurrentPlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list each row is compared with
                        // AudioItem.empty(); isMatch only matters together with isCurrentPlaylist.
                        audioItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isMatch = item.isSameAs(audioItem);
                            if (activity.audioCacheService.contains(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.available) {
                                    // With cleanup off the file counts as present, so availability
                                    // is never cleared; with cleanup on it needs a non-empty URL
                                    // and an existing file at the cache service's path.
                                    boolean fileExists = !checkCachedFiles
                                            || activity.audioCacheService != null && itemUrl != null
                                            && itemUrl.length() > 0 && new File(
                                                    activity.audioCacheService.getFilePath(itemUrl))
                                                    .exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                CacheState cacheState = cacheItem.state;
                                // Queued items download only with auto-download on; because of the
                                // else-if, the stale-playing reset is checked only for rows that
                                // did not take this branch.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheState.PLAYING
                                        || cacheState == CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isMatch) {
                                        activity.audioCacheService.setStatus(itemUrl,
                                                CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row in this list gets a fresh status after any
                            // reset above; a stopped service leaves the row's status as it is.
                            if (isCurrentPlaylist && isMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUrl,
                                                CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl,
                                                CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUrl,
                                            CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file availability is reconciled, with the same
                    // cleanup rule.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.contains(itemUrl)
                                    && activity.audioCacheService.getItem(itemUrl).available) {
                                boolean fileExists = !checkCachedFiles
                                        || activity.audioCacheService != null && itemUrl != null
                                        && itemUrl.length() > 0 && new File(
                                                activity.audioCacheService.getFilePath(itemUrl))
                                                .exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setAvailable(itemUrl, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean dataChanged = ((Boolean) result).booleanValue();
            // A cancelled task, as after onStop, skips the redraw.
            if (!isCancelled()) {
                if (dataChanged) {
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

    /**
     * Carry a ringtone request across the settings screen, the rationale dialog and the permission
     * prompt: the request code is the context menu group (1 to 3) and the position is the row; -1
     * means nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Records the pending request. With WRITE_EXTERNAL_STORAGE already granted it calls
     * setRingtone at once and clears the pending values; otherwise it shows a rationale dialog
     * whose OK requests the permission, or requests it directly, and onRequestPermissionsResult
     * finishes the job.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio275469.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                // No need to reset the pendingRequestCode and pendingPosition
                                // because execution will go to onRequestPermissionsResult and it will do it
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(prompt, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, requestCode);
            }
        } else {
            // A code outside 1 to 3 sets nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings; the permission is
        // re-queried instead of trusting resultCode. If granted with a request still pending, the
        // flow continues to the storage permission step; otherwise the pending values are cleared.
        if (requestCode == 50) {
            boolean permitted = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permitted = Settings.System.canWrite(this);
            } else {
                permitted = true;
            }
            if (permitted) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignores every broadcast unless the service plays this list. State changes update the title,
     * buttons, blinker and seek bar and then redraw the rows; position changes move the bar; text
     * changes set the title; errors show their message as the title. TRACK_CHANGED takes no action
     * here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED".equals(broadcastAction)) {
                    String stateName = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.STATE");
                    int playerTypeValue = intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the extra is missing or is not a PlaybackState name.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // Playing reruns updateSeekBar, which sets the new duration and
                            // restarts the one-second polling loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // A stopped player blanks the title, except when it already shows
                            // no_track.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String currentTime = TimeFormatter.format(seekPosition);
                        setCurrentTime(currentTime);
                    }
                } else if ("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
                    String nowPlayingText = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, a non-empty text
                    // is replaced by an empty title unless the current title is no_track; for
                    // example, stopping after a song shows "" rather than the song's name.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            PlaybackState playbackState = audioService.getState();
                            if (playbackState == PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        nowPlayingText = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED".equals(broadcastAction)
                        && "com.symelia.pikatperkutut.kututjuara.broadcast.ERROR".equals(broadcastAction)) {
                    // An error message replaces the title; a missing message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
            String broadcastAction = intent.getAction();
            if ("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
            }
            else if ("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR".equals(broadcastAction)) {
            }
        }
    }

    /**
     * LOADED adopts the manager's list with the stored modes, syncs it with the service, rebinds
     * the adapter, updates the indicators, saves it and refreshes the seek bar. NOT_LOADED falls
     * back to expanding. EXPANDED does the same as LOADED without saving or the seek bar, then
     * hides progress. ERROR with ERROR_EXPANDING hides progress, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            boolean newListIsCurrentList;
            if ("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
                // Decided before the list is replaced: the service follows this screen when it has
                // no list or its list matches the current one, and only then receives the new list
                // below.
                newListIsCurrentList = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio275469_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistFile();
                    if (newListIsCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isServicePlayingPlaylist()) {
                        // A paused service stops the time label from blinking once the new list is
                        // shown.
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {
                // A missing or too old saved file leads to rebuilding the list from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
                newListIsCurrentList = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio275469_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (newListIsCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)
                    && "com.symelia.pikatperkutut.kututjuara.Audio275469.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
                String playlistStatusString = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING triggers an action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }
}
