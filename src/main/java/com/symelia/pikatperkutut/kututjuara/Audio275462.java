/*
 * Runs a playlist screen: a RecyclerView of audio tracks, plus transport buttons and a seek bar
 * that drive a bound playback service through start-service intents. Each row also offers actions
 * to set the track as ringtone, notification or alarm sound, to share it, or to show its track
 * info. onCreate either builds the playlist from array resources or asks the playlist manager
 * service to load or expand it, and the result comes back through PlaylistManagerReceiver, which
 * swaps the playlist in and syncs it onto the playback service. onStart binds the playback and
 * cache services and registers three broadcast receivers, and onStop saves the playlist, unbinds
 * the services and unregisters the receivers. The fields playlist, audioService and cacheService
 * are shared by all of these paths, while pendingRequestType and pendingItemIndex carry a tone
 * request across permission dialogs, the system settings screen and the permission callback.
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
 * The activity is its own click listener for the transport and mode buttons, and its own row click
 * and row context-menu listener; refreshTrackList passes this same instance three times to the
 * PlaylistAdapter constructor to wire all three.
 */
public class Audio275462
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable queries
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // State variables
    int appLabelId = -1;
    /**
     * True only when onCreate ran without saved state. Whichever of refreshTrackList or the
     * playback connection callback first runs the first-launch autoplay check clears it, so that
     * check happens at most once per fresh launch.
     */
    private boolean initialLoad;
    /**
     * Set when startRefreshAnimation is called before the refresh menu item exists.
     * onCreateOptionsMenu then starts the spinner, and the flag is saved in instance state so a
     * pending spinner survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set to true when the
     * playlist is built by expansion, and it is saved and restored with instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Set only by the playback connection callback and cleared in onStop or on disconnect; onStop
     * unbinds playbackConnection only while it is true.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService has been called for the playback service but the connection may not
     * have arrived yet. This keeps onStart and playTrackAt from binding a second time, and onStop
     * resets it together with serviceBound.
     */
    private boolean serviceStarted = false;
    /**
     * These four flags gate both the context menu entries added in onItemContextMenu and their
     * handling in onContextItemSelected; a disabled group is skipped in both places.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated options menu.
     */
    private boolean showShareAction = true;
    /**
     * -1 means no tone request is pending. Otherwise the value is the tone type (1 ringtone, 2
     * notification, 3 alarm), which is also used as the runtime permission request code, so
     * onRequestPermissionsResult can tell which tone to set.
     */
    private int pendingRequestType = -1;
    /**
     * Row position of the pending tone request, or -1. It is read back in onActivityResult and
     * onRequestPermissionsResult after the user leaves this screen to grant access.
     */
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so repeated shuffle or repeat taps replace the text of
     * the toast on screen instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Initial tint values; applyColorTheme replaces both from the theme or the toolbar swatch
     * before the controls are tinted.
     */
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;
    /**
     * Background color of the music controls bar, set in onToolbarSwatchReady when a swatch color
     * other than -1 arrives.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with instance state, and compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;

    // Data variables
    private Playlist playlist;
    /**
     * True when the track resources describe a playlist that must be built by the playlist manager
     * service rather than directly from resources. It makes onStop save the playlist and onRestart
     * reload or re-expand it.
     */
    private boolean playlistExpandable;

    // View variables
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reference to the refresh action, or null when the menu has not been created or the item was
     * removed; startRefreshAnimation and stopRefreshAnimation act only on a non-null item.
     */
    private MenuItem refreshMenuItem;

    // Audio variables
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Re-found on each bindSeekBar call and set to null in onStop, so progress updates that arrive
     * while stopped find no seek bar.
     */
    private SeekBar seekBar;
    /**
     * Created when the activity instance is constructed; track info callbacks post their dialog
     * work through it so the dialogs are handled on the thread that owns this handler.
     */
    private final Handler handler = new Handler();
    /**
     * Obtained from the binder in playbackConnection. It stays null until the first connection and
     * is cleared again in onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * The three receivers below are created and registered in onStart and unregistered in onStop;
     * null means the receiver is not registered, which keeps onStart from registering it twice.
     */
    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Cache variables
    private AudioCacheService cacheService;
    /**
     * The reconciliation task started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheLoader cacheLoader;
    /**
     * Tracks whether cacheConnection is bound, so onStart binds it once and onStop unbinds it only
     * when bound.
     */
    private boolean cacheBound;

    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A device whose TelephonyManager reports no phone type gets no ringtone entry;
            // setRingtoneFromItem repeats this check for requests that arrive by other paths.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches the row actions added in onItemContextMenu. getItemId() is the row
     * position, not a menu resource id, so -1 or an unknown group goes to the superclass. Groups
     * 11 to 19 are handled here too, although onItemContextMenu never adds them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // The item id holds the row position that onItemContextMenu stored as the item id, not a
        // menu resource id.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one flow: when system settings can already be written, go
                // straight to the storage permission step; otherwise first send the user to the
                // write-settings screen, and onActivityResult resumes from there with the saved
                // type and position.
                case 1: {
                        if (!ringtoneEnabled) {
                            break;
                        }

                        if (canWriteSettings()) {
                            setToneWithPermission(1, position);
                        } else {
                            requestWriteSettingsAccess(1, position);
                        }
                    }
                    break;
                case 2: {
                        if (!notificationEnabled) {
                            break;
                        }

                        if (canWriteSettings()) {
                            setToneWithPermission(2, position);
                        } else {
                            requestWriteSettingsAccess(2, position);
                        }
                    }
                    break;
                case 3: {
                        if (!alarmEnabled) {
                            break;
                        }

                        if (canWriteSettings()) {
                            setToneWithPermission(3, position);
                        } else {
                            requestWriteSettingsAccess(3, position);
                        }
                    }
                    break;
                case 4: {
                        if (!shareEnabled) {
                            break;
                        }

                        // The intent stays null when the playlist or the item is missing, so after
                        // the error toast nothing is launched.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // The label is the track title with album and artist details and a
                                // remote URI, wrapped in the listening_to string; when it comes
                                // back empty, the station name is shared instead.
                                String shareText = buildTrackLabel(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getStationName(this, appLabelId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                case 6: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // The item is remembered in pendingTrackInfoItem and the progress
                                // dialog is shown; onPrepareDialog for DIALOG_PROGRESS then
                                // chooses the fetch by the item's type, so both branches only need
                                // to set the item and show the dialog.
                                if (audioItem.type.isLiveStream()) {
                                    pendingTrackInfoItem = audioItem;
                                    showDialog(DIALOG_PROGRESS);
                                } else {
                                    pendingTrackInfoItem = audioItem;
                                    showDialog(DIALOG_PROGRESS);
                                }
                            }
                        }
                    }
                    break;
                case 11: {
                        // Queue download with autoplay
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Only cacheable items that are not live streams are queued, because a
                            // live stream has no finite file to download.
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                downloadItem(audioItem, true);
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12: {
                        // Queue download without autoplay
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                downloadItem(audioItem, false);
                            }
                        }
                    }
                    break;
                case 13: {
                        // Cancel download
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14: {
                        // Groups 14 and 15 both start playback at the selected row through the
                        // same path as a plain row tap.
                        playTrackAt(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case 15: {
                        playTrackAt(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case 16: {
                        // Pause the selected track if it is the current one
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // startIndex and autoplay are reset before the pause intent so the
                            // service does not start on its own again after the pause.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: {
                        // Stop the selected track if it is the current one
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: {
                        // Rewind the selected track to the beginning
                        if (audioService != null && playlist != null) {
                            // Here the flag means the list must be redrawn: it is set when the
                            // service's current track was rewound, or when a cached offset was
                            // reset for any other row.
                            boolean playlistDidChange = false;
                            if (playlist.matches(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    playlistDidChange = true;
                                }
                            }
                            // Example: if row 2 is the current track of the service's playlist,
                            // the player seeks to 0 and the cached offset for row 2 is reset; if
                            // row 5 is not current and the cache service is unbound, nothing
                            // changes and the list is not redrawn.
                            if (playlistDidChange) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setOffset(playlist.getUri(position), 0);
                                }
                            } else {
                                if (cacheService != null) {
                                    cacheService.setOffset(playlist.getUri(position), 0);
                                    playlistDidChange = true;
                                }
                            }
                            if (playlistDidChange) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19: {
                        // Delete downloaded file
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // With the cache service bound the file is deleted directly;
                                // otherwise a DELETE intent carrying the item URI starts the cache
                                // service to do it.
                                if (cacheService != null) {
                                    cacheService.deleteFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                default:
                    // Context items from other groups, such as those added by the superclass, are
                    // passed up unchanged.
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Display message asking for permission to read or write user settings
     * @param type The tone type: 1 / ringtone, 2 / notification, 3 / alarm
     * @param position Position of track in list
     */
    private void requestWriteSettingsAccess(int type, int position) {
        // The request is stored before the dialog so that it survives the trip to the system
        // settings screen; onActivityResult reads both fields back when the user returns.
        pendingRequestType = type;
        pendingItemIndex = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                    // Open the system write-settings screen
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package URI opens the write-settings page for this app
                                    // directly instead of the general list.
                                    intent.setData(Uri.parse("package:com.symelia.pikatperkutut.kututjuara"));
                                    // REQUEST_SYSTEM_SETTINGS routes the return to the matching
                                    // case in onActivityResult.
                                    startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                                }
                                break;
                            // showPermissionDialog passes the same listener for OK and Cancel, so
                            // any button other than the positive one reaches this branch and drops
                            // the request.
                            default: {
                                    // Cancel operation
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                                }
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    // Back press or a touch outside the dialog cancels it, which drops the request
                    // the same way the Cancel button does.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel operation
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Set the tone, asking for permission to write to external storage first if needed
     * @param type The tone type: 1 / ringtone, 2 / notification, 3 / alarm
     * @param position Position of track in list
     */
    private void setToneWithPermission(int type, int position) {
        // Stored first, because when the system permission dialog is used the tone is set later in
        // onRequestPermissionsResult, which only has pendingItemIndex to find the row.
        pendingRequestType = type;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation should be shown, the rationale dialog comes
            // first and OK repeats the request; otherwise the system dialog is requested directly.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                            // Retry permission request
                                            ActivityCompat.requestPermissions(Audio275462.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        }
                                        break;
                                    default: {
                                            // Cancel operation
                                            pendingRequestType = -1;
                                            pendingItemIndex = -1;
                                        }
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel operation
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // Here the type argument itself is the request code, and it equals
                // pendingRequestType since that was just assigned.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With storage access already granted, the tone is set at once: type 1 maps to
            // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other type sets
            // nothing.
            switch (type) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is complete here, so the pending fields are cleared and a later settings
            // or permission result will not repeat it.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                //
                // Play button
                //
                if (audioService != null) {
                    // The activity's playlist is handed to the service before the play intent, so
                    // the service plays this list starting at its current index, or at index 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX", index);
                    intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // The results of these two calls are not used here.
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                //
                // Pause button
                //
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                //
                // Stop button
                //
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                //
                // Prev button
                //
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                //
                // Next button
                //
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // The toggle reads the stored preference rather than the playlist field, so it
                // works even before a playlist exists; any mode other than SEQUENTIAL counts as
                // on.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    //
                    // Shuffle is off; toggle it on
                    //
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    //
                    // Shuffle is on; toggle it off
                    //
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The current mode comes from the stored preference, so the three-step cycle
                // continues across launches.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                            //
                            // Repeat is off; toggle it to ONE_TRACK
                            //
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        }
                        break;
                    case ONE_TRACK: {
                            //
                            // Repeat is ONE_TRACK; toggle it to ALL_TRACKS
                            //
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        }
                        break;
                    case ALL_TRACKS: {
                            //
                            // Repeat is ALL_TRACKS; toggle it to OFF
                            //
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the analytics event name by lower-casing the activity type, so "Audio" yields
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker with the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than being fixed in
        // code.
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275462_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarSwatchColor = color;

            LinearLayout llContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (llContainer != null) {
                llContainer.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyColorTheme(bodyTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, which is where the content view and toolbar are set up before
        // the lookups below.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275462_activity_title);

        // The controls bar is a ViewStub replaced here by the music_controls layout; passing -1
        // (View.NO_ID) to setInflatedId leaves the inflated root's own id in place.
        ViewStub controlsContainer = (ViewStub) findViewById(R.id.music_controls);
        if (controlsContainer != null) {
            controlsContainer.setLayoutResource(R.layout.music_controls);
            controlsContainer.setInflatedId(-1);

            View view = controlsContainer.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (view == null) {
                controlsContainer.setVisibility(View.GONE);
            }
        }

        // Wire up audio controls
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

        // Set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row count changes do not resize the RecyclerView, which lets it skip a full layout pass
        // on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, since the value does not change while the activity
        // lives.
        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppLabelId(this);
        }

        boolean hasTrackInfo = false;
        // Restores the track info dialog state and UI flags saved in onSaveInstanceState; the keys
        // here must stay equal to the keys written there. A pending fetch or an open dialog sets
        // hasTrackInfo, which later keeps the playlist load from applying the one-day age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the playback service connects and
            // sends fresh text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Restarts after a configuration change skip the first-launch autoplay because the saved
        // state is non-null.
        initialLoad = savedInstanceState == null;

        // When the manager is not already loading, an expandable playlist is requested from the
        // manager's saved file, and any other playlist is built synchronously from the four array
        // resources. When a load is already running, its result arrives later through
        // PlaylistManagerReceiver.
        if (!Audio275462_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275462_track_types, R.array.Audio275462_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age stays 0 when track info is being restored; otherwise the saved playlist
                // is accepted only up to the one-day age below.
                long maxPlaylistAge = 0;
                if (!showingTrackInfo && !hasTrackInfo) {
                    maxPlaylistAge = 86400000; // 24 hours
                }
                startPlaylistLoad(maxPlaylistAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is used by expandPlaylist, so playlists built either way
                // carry one identity.
                builder.id = "Audio275462/playlist_759582_672437_275462";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio275462_track_files, R.array.Audio275462_track_titles, R.array.Audio275462_track_descriptions, R.array.Audio275462_track_types);
                // Source, shuffle and repeat mode are set on the builder that fromResources
                // returns, so the stored preferences apply from the first build.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                Playlist workingPlaylist = resourceBuilder.build();
                playlist = workingPlaylist;

                // Attaches or updates the adapter, restores the scroll position and runs the
                // first-launch autoplay check if the service is already connected.
                refreshTrackList();
            }
        } else {
            // On a fresh start during an ongoing load the flags are recomputed; after recreation
            // the restored values are kept.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio275462_track_types, R.array.Audio275462_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }

            // If the manager is expanding, the spinner is started, or deferred until the menu
            // exists.
            if (Audio275462_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The current display rotation is stored; it stays -1 if the default display is null.
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color for the controls until a swatch color arrives.
        applyColorTheme(-1);
    }

    /**
     * Makes the row the playlist's current index first, so the list highlight moves even without a
     * service. Playback starts only when the adapter has an item at that row and the service is
     * connected; the service then receives the playlist and a play intent carrying the row as
     * TRACK_INDEX.
     */
    private void playTrackAt(int orderIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(orderIndex);
        }

        boolean isTrackPlayable = false;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(orderIndex);
        }
        if (audioItem != null) {
            isTrackPlayable = true;
        }

        if (isTrackPlayable && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // startIndex 0 and autoplay off keep the service from choosing another track on its
            // own; the TRACK_INDEX extra selects the row.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX", orderIndex);
            startService(intent);

            // Clearing the cached title view makes the next bindSeekBar call reload the title from
            // the service's now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // serviceStarted keeps onStart from binding again; when already bound, only the seek
            // bar is refreshed.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when no connection exists and none is pending; the START intent with player
        // type 0 is the bind intent.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while unbound; its connection callback starts
        // the cache sync task.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioStateReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors
            // all go to one AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                registerReceiver(audioStateReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService, either success or error.
            IntentFilter intentFilter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results for load, failed load, save, expand and error all go to
            // PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the playback service connects, this only disables the seek bar; the connection
        // callback calls it again once the service is available.
        bindSeekBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // This item only shows the no-current-track toast.
            case R.id.goto_current_track: {
                //
                // Goto current track
                //
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.refresh: {
                //
                // Refresh action
                //
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            // Share text comes from the service's now-playing text, with the URI appended for
            // remote items. When the service has no track it comes from the playlist's current
            // item, and the station name is used when both give nothing. Example: now playing
            // "Song" from a remote item gives the listening_to text for "Song", a space, then the
            // item URI.
            case R.id.share: {
                //
                // Share action
                //
                String shareText = "";
                boolean isPlaying = false;
                if (audioService != null) {
                    if (audioService.hasTrack()) {
                        isPlaying = true;

                        String title = audioService.getNowPlayingText();
                        // Text equal to the no_track string counts as having no title.
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                }

                // Once the service reports a track, the playlist is not consulted even if the
                // now-playing text was empty.
                if (!isPlaying) {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            shareText = buildTrackLabel(playlist.getCurrentItem());
                        }
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getStationName(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            result = false;
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            result = false;
            break;
            case R.id.repeat_mode_off: {
                // Without a playlist the repeat choices are not applied and fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
            }
            break;
            // The stop action is forwarded to the service only when it is connected.
            case R.id.stop: {
                //
                // Stop action
                //
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Set icon
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item reference is kept only while refresh is offered; a spinner requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and menu and the extra boolean false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = subMenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatItemId;
                // An unrecognised repeat mode checks the OFF entry.
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(repeatItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saved on every pause, so the list position and current track survive even if the process
        // is killed before onStop.
        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The pending fetch is cancelled and the service reference dropped; the binding itself was
        // already released in onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only records that a configuration-change retain is in progress; onPause clears the flag
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back through the manager when the screen stops, unless
        // the manager is already saving.
        if (Audio275462.this.playlistExpandable && !Audio275462_PlaylistManager.isSaving(Audio275462.this)) {
            Audio275462.this.savePlaylist();
        }

        // Cancelling stops the cache reconciliation loop at its next cancellation check;
        // onPostExecute then skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarted is reset with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioStateReceiver != null) {
            unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so updates arriving before the next bindSeekBar find no seek
        // bar and so the title is looked up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any deferred start, so it does not restart on
        // the next menu creation.
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll offset is saved only while the dialog is showing and its view exists;
        // otherwise onCreate restores the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog so no stale instance is reused; with no running fetch the dialog
                        // simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            }
            break;

            case DIALOG_TRACKINFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // will not reopen the dialog.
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
            }
            break;
            default: {
                    dialog = super.onCreateDialog(id);
                }
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACKINFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    ScrollView scrollView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View separatorView;
                    View labelView;

                    separatorView = trackInfoView.findViewById(R.id.artist_heading);
                    labelView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description each have a heading, a
                    // line and a text view that are shown together only when the matching string
                    // is non-empty, and are hidden with GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    separatorView = trackInfoView.findViewById(R.id.album_heading);
                    labelView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    separatorView = trackInfoView.findViewById(R.id.year_heading);
                    labelView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    separatorView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    labelView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    separatorView = trackInfoView.findViewById(R.id.description_heading);
                    labelView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the dialog has laid out its content; before layout the scroll
                            // would have no effect.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollView2 = scrollView;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView2.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // The item is read once into a final local because the callbacks created here keep a
            // reference to it.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched only when its URL differs from lastBadUrl. Otherwise
                    // the dialog opens with ShoutcastMetadata.empty().
                    if (isNewBadUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        // The live stream's URL is fetched as HTML, and the callback receives both
                        // this activity and the item.
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio275462_TrackLoadCallback(this, item));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new Audio275462_TrackInfoCallback(this, item);
                    // Asset items are read from a file descriptor opened through the AssetManager;
                    // other items are fetched by URI with MetadataFetchTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            // A non-empty playlist folder is prefixed to the asset path. Example:
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty
                            // folder opens "a.mp3".
                            String dir = (playlist != null) ? playlist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                path = dir + "/" + path;
                            }
                            AssetFileDescriptor file = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{file});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // A missing asset clears the request and shows the item's own info.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // The fallback is posted rather than run inline, so it runs after
                                // onPrepareDialog returns.
                                handler.post(new Audio275462_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, removing the progress dialog is posted to the handler so
                // it runs after the current show call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Entry point for fetch results. The running task and pending item are cleared first. A null
     * result posts the error runnable, and any other result posts work that swaps the progress
     * dialog for the track info dialog with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata track) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null && track == null) {
            handler.post(new Audio275462_TrackInfoErrorRunnable(this));
        } else if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastMetadata track) {
        // Compared by identity with ShoutcastMetadata.empty(), the value passed when a live
        // stream's URL was already seen.
        if (track != null && track != ShoutcastMetadata.empty()) {
            // The platform line separator is used for line breaks in the dialog text.
            String separator = System.getProperty("line.separator");
            // Example: item title "Morning Show" with song title "Track A" gives "Morning Show", a
            // blank line, then "Track A"; an empty song title leaves just "Morning Show".
            if (track.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + track.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status other than 0 shows as online. The summary then lists current and unique
            // listeners, peak listeners, maximum listeners and bitrate, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(track.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, track.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, track.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, track.bitrate))
                    .toString();
        } else {
            // With null or empty metadata, only the item title is shown and the stream status
            // section is hidden.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are reset to empty here, so onPrepareDialog hides those three
        // sections for every result handled by this method; only the description comes from the
        // item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * False whenever the cache service is unbound or the URI is null or empty; otherwise it checks
     * that the file at the path the cache service reports for the URI exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // Switches with fixed values
    private static boolean isSeekBarUpdateEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_SYSTEM_SETTINGS: {
                //
                // Returning from the system write-settings screen
                //
                boolean canWriteSettings = canWriteSettings();
                // If writing is now allowed and a request is pending, the flow resumes at the
                // storage permission step with the saved type and row; otherwise the request is
                // dropped.
                if (canWriteSettings) {
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        setToneWithPermission(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    // Cancel operation
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, for example from a cancelled request, or a first result
                // other than PERMISSION_GRANTED leaves the tone unset.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }

                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }

                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }

                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, including ones handled by the
        // superclass, so a later result cannot reuse a stale row.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio275462_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles cache entries with files on disk and with
     * the playback service's state. cacheConnection sets activity before execute, and
     * onPostExecute redraws the list only when an entry changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio275462 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean didAnythingChange = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass, before the loop.
                boolean checkCachedFiles = CacheSettings.isCleanupEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    // isCurrentPlaylistOnService decides whether any row can be marked as the
                    // playing one; the active item starts as AudioItem.empty() and is replaced
                    // with the service's current item only when the playlists match.
                    boolean isCurrentPlaylistOnService = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem activeAudioItem = AudioItem.empty();
                    if (isCurrentPlaylistOnService) {
                        activeAudioItem = activity.audioService.getCurrentItem();
                    }

                    int playlistSize = activity.playlist.size();
                    String uri;

                    // The loop checks isCancelled on each row, so onStop's cancel ends the pass
                    // early.
                    for (int n = 0; n < playlistSize && !isCancelled(); ++n) {
                        AudioItem audioItem = activity.playlist.getItem(n);
                        if (audioItem != null) {
                            uri = audioItem.uri;

                            boolean sameItem = audioItem.isSameAs(activeAudioItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Downloaded entries whose file is missing are reset
                                if (cacheItem.available && checkCachedFiles && !activity.isCachedFileAvailable(uri)) {
                                    activity.cacheService.setAvailable(uri, false);
                                    didAnythingChange = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, QUEUED entries start downloading for
                                // cacheable items that are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.cacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylistOnService || !sameItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        didAnythingChange = true;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING from the service
                            // state, or PAUSED when paused. Each of these sets the change flag, so
                            // a pass that finds a playing row always triggers a redraw.
                            if (isCurrentPlaylistOnService && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        didAnythingChange = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        didAnythingChange = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    didAnythingChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the available flags are rechecked.
                    int playlistSize = activity.playlist.size();
                    String uri;
                    for (int n = 0; n < playlistSize && !isCancelled(); ++n) {
                        AudioItem audioItem = activity.playlist.getItem(n);
                        if (audioItem != null) {
                            uri = audioItem.uri;

                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).available
                                    && checkCachedFiles && !activity.isCachedFileAvailable(uri)) {
                                activity.cacheService.setAvailable(uri, false);
                                didAnythingChange = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            return new Boolean(didAnythingChange);
        }

        @Override
        protected final void onPostExecute(Object object) {
            // The boolean returned by doInBackground is unboxed here.
            boolean didAnythingChange = (Boolean) object;
            if (!isCancelled()) {
                if (didAnythingChange && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED swap in the manager's playlist with
     * the stored modes, sync it onto the playback service and refresh the list and icons.
     * NOT_LOADED falls back to expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean restoreAudioServicePlaylist = false;
            String action = intent.getAction();
            if ("com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                restoreAudioServicePlaylist = false;
                // This check compares against the old playlist field, so it runs before the field
                // is replaced; the service adopts the new list when it has none or held the old
                // one.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        restoreAudioServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio275462_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after the field is replaced, so syncServicePlaylist sees playlist and
                    // newPlaylist as the same object.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // A playlist loaded from file is written back through the manager right away.
                    savePlaylist();

                    if (restoreAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isSeekBarUpdateEnabled();
                    bindSeekBar();
                    isLoggingEnabled();

                    if (audioService != null) {
                        // If the service holds this playlist and is paused, the time display
                        // starts blinking.
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }

                    isCachingEnabled();
                }
            } else if ("com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved playlist cannot be loaded, it is rebuilt by expansion, which also
                // saves it afterwards.
                expandPlaylist();
            } else if ("com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that no save is started here, since
                // expandPlaylist asked the manager to save after expanding.
                restoreAudioServicePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        restoreAudioServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio275462_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (restoreAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCachingEnabled();
                }

                stopRefreshAnimation();
            } else if ("com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the service onto newPlaylist. When the service already had a different playlist that
     * matches the new one, its current track is carried over first, and the service's player state
     * is copied onto the new list. If the service's playlist does not match, the method returns
     * early and the service keeps its own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.sync() is called before the comparison below.
                Playlist.sync();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    //
                    // Try to set current index of received playlist to
                    // match current index of playlist associated with
                    // AudioService.
                    //
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is kept when its item there is the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item and then by URI. Example: the service is playing
                    // "b.mp3", which sits at row 4 of the new list, so index becomes 4.
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            index = newPlaylist.indexOf(currentAudioItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(currentAudioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Both ringtone results are matched, but neither changes the screen.
     */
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
     * Applies playback broadcasts to the controls. Every broadcast is ignored unless the service
     * is playing this screen's playlist, so updates about another playlist never touch this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.STATE");
                    intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a state name that is not a
                    // PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // On stop the seek bar and time go back to zero, the play button returns
                        // and blinking stops with the time left visible; a real title is blanked,
                        // while the no_track text is left as is.
                        case Stopped:

                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // On pause the play button returns and the time display starts blinking.
                        case Paused:

                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // On play the seek bar is rebound, which restarts the one-second progress
                        // polling, and blinking stops with the time left visible.
                        case Playing:

                            isSeekBarUpdateEnabled();
                            bindSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // While preparing, the title comes from the service's now-playing text and
                        // the progress resets to zero.
                        case Preparing:

                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so the row highlight follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as the seek bar maximum, which
                        // bindSeekBar sets from getDuration, and the time text is formatted from
                        // it.
                        int position = intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        isLoggingEnabled();
                    }
                } else if ("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    String status = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. When the service is stopped and a real title is
                    // showing, the text is blanked instead of replacing the title.
                    if (status == null || status.length() == 0) {
                        status = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                status = "";
                            }
                        }
                    }
                    setTrackTitle(status);
                } else if ("com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.symelia.pikatperkutut.kututjuara.broadcast.ERROR".equals(action)) {

                    // A non-null error message replaces the track title.
                    String message = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist's player
     * state name and its current index in this activity's own preferences file; refreshTrackList
     * reads listIndex back to restore the scroll. commit writes synchronously before returning.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int adjPos;
            if (scrollPosition == -1) {
                adjPos = 0;
            } else {
                adjPos = scrollPosition;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", adjPos);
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
     * The seek bar is looked up fresh each call and enabled only when the service is connected and
     * playing this playlist; otherwise it is disabled. A position or duration of -1 shows "0:00",
     * and polling is scheduled only while the service is playing.
     */
    private void bindSeekBar() {
        final String STRING_EMPTY_TIME = "0:00";

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values and seek
                    // positions share the service's time units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when the cached view was cleared, as playTrackAt
                    // and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int value = audioService.getPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText(STRING_EMPTY_TIME);
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText(STRING_EMPTY_TIME);
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second polling; progressRunnable reschedules itself while
                        // playback continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar barView, int seekPos, boolean fromUser) {
                                // Only user drags seek, and only while the service plays this
                                // playlist; the time text follows the drag either way once the
                                // service is connected.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlaylistPlaying()) {
                                            audioService.seekTo(seekPos);
                                        }

                                        setCurrentTimeText(TimeFormatter.format(seekPos));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar arg0) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar arg0) {
                            }
                        }
                );

                // Play or pause visibility follows the service's playing state.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so the latest text is still
     * saved with instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Polls the service position once a second while playing. It stops rescheduling itself once
     * the service is no longer playing, so pause or stop ends the loop until bindSeekBar starts it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int value = audioService.getPosition();

                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    } else {
                        seekBar.setProgress(value);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    isLoggingEnabled();
                }
            }
        }
    };

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist before the SAVE
     * intent, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.action.SAVE", null, this, Audio275462_PlaylistManager.class);

        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275462_playlist.json");
        Audio275462_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Rebuilds the playlist through the manager. A playlist with the shared id and the stored
     * modes is set as the manager's current playlist, and the EXPAND intent carries the four track
     * array resource ids, the file name and a save-after-expanding flag. The result comes back as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275462_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio275462/playlist_759582_672437_275462";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist workingPlaylist = builder.build();

        Audio275462_PlaylistManager.setCurrentPlaylist(workingPlaylist);

        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275462_track_files);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275462_track_titles);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275462_track_descriptions);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275462_track_types);

        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275462_playlist.json");
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts it once the item is created.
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
     * The deferred flag is cleared even when there is no menu item, so a later menu creation does
     * not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, so scroll state and
     * listeners stay attached. It then scrolls to the saved listIndex and runs the first-launch
     * autoplay check when the service is already connected.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275462));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (initialLoad && playlist != null && audioService != null) {
                boolean isCurrentPlaylistOnService = playlist.matches(audioService.getPlaylist());

                // Example: service stopped gives playback at row 0; paused on another playlist
                // gives row 0 too; paused on this same playlist leaves it paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistOnService)) {
                    playTrackAt(0);
                }

                initialLoad = false;
            }
        }
    }

    /**
     * True only when the service's playlist is the same playlist as this activity's, by
     * matches rather than object identity.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * The pause button shows only when the argument is true and the service is playing this
     * playlist; otherwise the play button shows, so exactly one of the two is visible when both
     * exist.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        if (playing && isPlaylistPlaying()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                // SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL and
                // any other mode reset the shuffle drawable and tint it inactive.
                case SHUFFLE: {
                        imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case SEQUENTIAL: {
                        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                default: {
                        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain repeat
                // drawable but tinted active, so the two active modes can be told apart.
                case ONE_TRACK: {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case ALL_TRACKS: {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                        // This second setColorFilter replaces the filter set on the line above, so
                        // activeColor with SRC_IN is what shows.
                        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                default: {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    /**
     * The stored name, defaulting to SEQUENTIAL when unset, is parsed with valueOf, which throws
     * for a name that is not a ShuffleMode constant. The playlist, service and SEQUENTIAL
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // A named preferences file rather than getPreferences, so the modes are shared by every
        // activity that opens PREFERENCES_NAME.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())
            );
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
     * Same lookup as loadShuffleMode, defaulting to OFF; valueOf throws for a stored name that is
     * not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name())
            );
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
     * Asks the manager to load the saved playlist file with the given maximum age. The outcome
     * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void startPlaylistLoad(long maxCacheAgeInMillis) {
        Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275462.PlaylistManager.action.LOAD", null, this, Audio275462_PlaylistManager.class);

        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275462_playlist.json");
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeInMillis);

        startService(intent);
    }

    /**
     * Hands the tone job to SetRingtoneService. It needs mounted external storage, a playlist, a
     * valid row and a track that is not a live stream, and a ringtone also needs telephony. Each
     * failed check shows a toast instead.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager constants, which are the only values the callers shown
                        // pass.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean isWifiOnly = !hasTelephony();
                        if (isWifiOnly && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share label. Example: title "Song", album "Blue", artist "Ann" and no album
     * artist give "Song (Blue, Ann)"; a remote item adds a space and its URI; a missing title
     * gives just the URI. The result is always wrapped in the listening_to string, even when the
     * label is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            if (item.title == null || item.title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    label = item.uri;
                }
            } else {
                label = item.title;

                String albumName = item.album;
                String artistName = item.artist;
                String albumArtistName = item.albumArtist;

                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbumArtist = albumArtistName != null && albumArtistName.length() > 0;

                if (hasAlbum || hasArtist || hasAlbumArtist) {
                    label += " (";

                    if (hasAlbum) {
                        label += albumName;

                        if (hasArtist) {
                            label += ", " + artistName;
                        }

                        if (hasAlbumArtist) {
                            label += ", " + albumArtistName;
                        }
                    } else if (hasArtist) {
                        label += artistName;

                        if (hasAlbumArtist) {
                            label += ", " + albumArtistName;
                        }
                    } else if (hasAlbumArtist) {
                        label += albumArtistName;
                    }

                    label += ")";
                }

                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Applies the mode to the screen's playlist, reshuffling it for SHUFFLE, then to the service's
     * playlist, then updates the icon, stores the mode and shows the prompt. The service list is
     * shuffled only when hasSameOrder reports it is not already in the screen playlist's order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt) {
        Playlist playlistOnAudioService = null;

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (audioService != null) {
            playlistOnAudioService = audioService.getPlaylist();
        }

        if (playlistOnAudioService != null) {
            playlistOnAudioService.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;

                if (this.playlist != null) {
                    shouldShuffle = !playlistOnAudioService.hasSameOrder(this.playlist);
                }

                if (shouldShuffle) {
                    playlistOnAudioService.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass a null prompt, so they change the mode silently.
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Repeat mode goes to the service first, then to the screen's playlist, the icon and the
     * stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * A device counts as having telephony unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this returns true; from
     * M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean confirmed = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            confirmed = Settings.System.canWrite(this);
        } else {
            confirmed = true;
        }

        return confirmed;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
            }
            break;
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
            }
            break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
            }
        }

        return typeName;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument, while
     * back press or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The toast is created once with empty text and reused, so each prompt replaces the one
     * showing.
     */
    private void showToast(String prompt) {
        if (prompt != null && prompt.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(prompt);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 takes the toolbar theme's text color. If that theme cannot be resolved, the
     * previous activeColor is kept and inactiveColor equals it. Transport controls and time text
     * get the active color, and the shuffle and repeat indicators start inactive until their
     * update methods retint them by mode.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeID = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeID));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int themeID = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, themeID), activeColor);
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

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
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

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Downloads directly when the cache service is bound; otherwise a DOWNLOAD intent with the URI
     * and autoplay flag starts the service to do it.
     */
    private void downloadItem(final AudioItem audioItem, final boolean autoplay) {
        if (cacheService != null) {
            cacheService.download(audioItem.uri, false, autoplay);
        } else {
            Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", autoplay);
            startService(intent);
        }
    }

    /**
     * Playback service connection. On connect it sets up the seek bar and blink state, then
     * reconciles playlists: a non-empty service playlist that matches this one is adopted as the
     * screen's own object, and a missing or empty one is replaced with the screen's playlist. A
     * non-empty playlist that does not match is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            bindSeekBar();
            isLoggingEnabled();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            //
            // Offer our playlist to the service, or adopt the service's one if it is the same
            //
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // After this assignment the screen and the service share one playlist
                        // object, so index and state changes are seen by both.
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        // If playlist exists and is on-screen, update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCachingEnabled());
                }

                isCachingEnabled();

                // Autoplay the first track on initial load
                if (initialLoad) {
                    // First launch only, since initialLoad comes from savedInstanceState being
                    // null. refreshTrackList checks the same flag and state, so the autoplay check
                    // runs once from whichever runs first. The flag is cleared even when
                    // playTrackAt found no adapter row.
                    boolean isCurrentPlaylistOnService = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistOnService)) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }

            // Icons are refreshed from the stored modes whether or not a playlist exists.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Once the cache service is connected, the cache file is queued to load and a new sync
            // task starts reconciling the list with it.
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            cacheService.queueLoad("Audio275462_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio275462.this;
            cacheTask.execute();
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            cacheLoader = null;
            isCachingEnabled();
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. It starts when playback
     * pauses and stops on play, prepare or stop, which leave the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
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
            }
    );

    private boolean blinkVisible = false;

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes.
     */
    private static final String PREFERENCES_NAME = "com.symelia.pikatperkutut.kututjuara.AudioActivity";
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request code for the write-settings screen, handled in onActivityResult; runtime permission
     * requests use the tone types 1 to 3 as their codes.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;
    /**
     * Ids for the two managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * The running track info fetch, or null; it is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    private View trackInfoView;
    /**
     * True while the track info dialog is open; it is saved so the state survives recreation, and
     * OK or cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Compared by isNewBadUrl to decide whether a live stream's info is fetched; volatile so a
     * write on one thread is visible to reads on another.
     */
    volatile String lastBadUrl;
    /**
     * Item whose info is being fetched; it is parcelled into saved state so a pending request
     * survives recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Dialog text fields set by fillTrackInfo and shown by onPrepareDialog; each one is saved and
     * restored under its own key.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, saved while it shows and reset to 0 for each new
     * result.
     */
    int trackInfoScrollY;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
}
