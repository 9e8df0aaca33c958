/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService that it commands with
 * startService intents. The playlist is either built at once from array resources in onCreate or
 * loaded and expanded by the Audio275466_PlaylistManager service, whose result comes back as a
 * broadcast to PlaylistManagerReceiver and is then synced into the player service. A second bound
 * service, AudioCacheService, tracks downloaded copies, and CacheSyncTask reconciles their states
 * with the playlist off the main thread. Per-track context menu actions cover track info through
 * two numbered dialogs, sharing, cache actions and setting a track as ringtone, notification or
 * alarm sound after a settings-then-storage permission chain. Services are bound and receivers
 * registered in onStart and released in onStop, while shuffle and repeat modes persist in
 * SharedPreferences.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the adapter's item click and context-menu callbacks, so
 * one instance receives all user input from both the list and the controls bar.
 */
public class Audio275466 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean sAutoPlayEnabled = true;
    /**
     * Static, so one checker is shared by every instance; only isParentReachable consults it,
     * passing the "material" key.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    /**
     * Background color from onToolbarSwatchReady; it is stored only when that callback passes a
     * value other than -1 and is then painted onto the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitleText, even when the title view is missing, so it
     * survives recreation through onSaveInstanceState and lets the Stopped handling compare it
     * with the no_track string.
     */
    private String statusText;
    /**
     * Null until playerConnection connects and again after onDestroy; onServiceDisconnected only
     * clears serviceBound and leaves this reference in place, so callers test the reference for
     * null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * One of three receivers created and registered in onStart and unregistered and nulled in
     * onStop; the null check in onStart prevents a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound;
    /**
     * Set when cacheConnection connects; the context menu cache actions fall back to startService
     * intents whenever it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background reconciliation started each time the cache service connects and cancelled in
     * onStop, so it does not redraw the list after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info layout, inflated once in onCreateDialog for dialog 2; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Content of the track info dialog (id 2). showTrackInfo fills these, onPrepareDialog renders
     * them, and onSaveInstanceState with onCreate carries them across recreation so the dialog
     * shows the same text after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being looked up. It is set before showDialog(3), read by
     * onPrepareDialog(3) and saved as the "GettingTrackInfo" parcelable; a non-null value after
     * recreation makes onCreate request a playlist load with zero max age.
     */
    AudioItem pendingInfoItem;
    /**
     * Running lookup task, if any; cancelling the progress dialog or destroying the activity
     * cancels it with interruption.
     */
    TrackInfoLoader infoTask;
    /**
     * Declared volatile, so a read on the UI thread sees the latest write from any thread.
     * isNewBadUrl compares against it, and it is saved under "LastBad7Html".
     */
    volatile String lastBadUrl;

    /**
     * True when the track arrays need the playlist manager service to load or expand them; it then
     * decides saving in onStop, reloading in onRestart and whether onCreate builds the list
     * itself.
     */
    private boolean playlistExpandable;
    /**
     * True only for a launch without saved state. Whichever of onServiceConnected or
     * refreshPlaylistList first sees both a playlist and a connected service consumes it, so at
     * most one automatic start of track 0 happens per launch.
     */
    private boolean needInitialLoad;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item whose action view is expanded as a busy indicator; null before
     * onCreateOptionsMenu runs and whenever the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed; onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog is dismissed by OK or cancel; it gates
     * onPrepareDialog(2) and, when restored from saved state, forces a zero max age on the
     * playlist load in onCreate.
     */
    boolean showingTrackInfo;
    int appLabelId = -1;
    /**
     * Pending ringtone request kept while a permission dialog or the system settings screen is
     * open. The type is 1 ringtone, 2 notification or 3 alarm, and doubles as the permission
     * request code; the track is a playlist index. -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single reused Toast, created lazily by showToast.
     */
    private Toast toast = null;
    private Playlist playlist;
    /**
     * Tint for the playback controls and for an active shuffle or repeat indicator; the initial
     * value is replaced by applyThemeColors, which onCreate calls.
     */
    private int playTintColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from playTintColor by
     * applyThemeColors.
     */
    private int repeatTintColor = -536870913;
    private CacheLoader playlistLoadHelper;
    /**
     * These flags gate which entries onItemContextMenu adds and whether onContextItemSelected acts
     * on them; shareMenuEnabled decides whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blinking elapsed-time label driven by blinkTimer while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Set when a bind to the player service is issued so onStart does not bind a second time;
     * onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound = false;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and onPrepareDialog
     * use it to run dialog changes there.
     */
    private final Handler handler = new Handler();
    /**
     * Cached views. The setters look them up lazily; onStop nulls seekBar and trackTitleView so
     * they are found again, and a null trackTitleView also makes updateSeekBar reload the title
     * from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Connection to the player service. On connect it either hands the service this activity's
     * playlist or adopts the service's matching one, then refreshes the seek bar and the mode
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the running AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshed first, so the seek bar, title and play/pause buttons reflect whatever the
            // service is already doing.
            updateSeekBar();
            // A paused service makes the elapsed time blink, matching what the Paused broadcast
            // does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this list without auto-play, so connecting alone does not
                // start audio here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // When the service already holds a matching list, its instance replaces ours
                    // so the current index and player state shown in the rows come from the
                    // service.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Only on a fresh launch is track 0 started, and only once both the playlist and
                // the service exist. refreshPlaylistList covers the case where the playlist
                // arrives after the service; here the same rule decides whether track 0 starts.
                if (needInitialLoad) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    // Example: a stopped service starts track 0; a service paused on a different
                    // list also starts track 0; a service paused on this same list is left paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(0);
                    }
                    needInitialLoad = false;
                }
            }

            // The indicators show the persisted modes read through getShuffleMode and
            // getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it queues a load of the cache data file and then
     * starts a fresh CacheSyncTask pointed at this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueLoad("Audio275466_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // CacheSyncTask reaches the playlist and both services only through this field, so it
            // must be set before execute.
            cacheSyncTask.activity = Audio275466.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            playlistLoadHelper = null;
        }
    };
    /**
     * Timer whose runnable flips the elapsed time label between visible and invisible on each
     * tick; it is started when playback pauses and stopped, with the label forced visible, on
     * Preparing, Playing and Stopped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            boolean bVal = false;
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // With bVal false this is blinkVisible = !blinkVisible.
                blinkVisible = !blinkVisible ? true : bVal;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time once and reschedules itself a second later while the
     * service is playing; when playback stops it does not repost, and updateSeekBar posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00 as text; the -1 itself still goes to
                    // setProgress.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. With a title the text is "Title (Artist, Album, Year)",
     * leaving out empty parts, and a remote item also gets its URI after a space. Without a title
     * the URI alone is used. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title == null || item.title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String title = item.title;
                // Example: title "Song", artist empty, album "Best", year "1999" gives "Song
                // (Best, 1999)"; with no artist, album or year the title stays bare.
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
                // Example for a remote item titled "Live": "Live " followed by its uri. Local
                // items keep just the title text.
                description = !item.isRemote() ? title : title.length() > 0 ? title + " " + item.uri : title + item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getAction();
            if (!"com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET".equals(id)) {
                "com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR".equals(id);
            }
        }
    }

    /**
     * Second step of the ringtone chain, after WRITE_SETTINGS. With storage access already granted
     * it calls startSetRingtone at once; otherwise it asks for access, first showing a rationale
     * dialog if Android says one is due, and onRequestPermissionsResult finishes the job. The type
     * is passed as the request code.
     */
    private void requestStoragePermissionAndSave(int permissionType, final int menuItemId) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = menuItemId;
        // This branch runs while storage access is still missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, the request waits for the user's OK; cancelling or declining
            // clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button keeps the pending values, for
                        // onRequestPermissionsResult to read.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio275466.this.pendingPermissionType = -1;
                                Audio275466.this.pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, 1 to 3, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio275466.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio275466.this.pendingPermissionType);
                                break;
                            default:
                                Audio275466.this.pendingPermissionType = -1;
                                Audio275466.this.pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio275466.this.pendingPermissionType = -1;
                        Audio275466.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // Example: type 2 with access granted sets the notification sound for track
            // menuItemId; any other type does nothing but still clears the pending state.
            switch (permissionType) {
                case 1:
                    startSetRingtone(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(menuItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; permission type 3 maps to
     * TYPE_ALARM. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, accepting a saved copy no
     * older than maxAge milliseconds; 86400000 is 24 hours and 0 asks for a fresh copy. The result
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.action.LOAD", null, this, Audio275466_PlaylistManager.class);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275466_playlist.json");
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a track info lookup. It clears the task and pending item, then posts to the handler: a
     * null metadata result posts the error runnable, anything else fills the dialog fields and
     * swaps the progress dialog (3) for the info dialog (2).
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata shoutcastInfo) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null && shoutcastInfo == null) {
            handler.post(new Audio275466_TrackInfoErrorRunnable(this));
        } else if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    Audio275466.this.removeDialog(3);
                    String lineBreak = System.getProperty("line.separator");
                    // ShoutcastMetadata.empty() is compared by identity; onPrepareDialog passes it
                    // for a live stream whose URI equals lastBadUrl, and it leaves the stream
                    // section empty so that section is hidden.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastMetadata.empty()) {
                        Audio275466.this.trackInfoTitle = item.title;
                        Audio275466.this.trackInfoShoutcast = "";
                    } else {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Tune" give "Radio", two
                            // line breaks, then "Tune".
                            Audio275466.this.trackInfoTitle = item.title + lineBreak + lineBreak + shoutcastInfo.getSongTitle();
                        } else {
                            Audio275466.this.trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline from status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        Audio275466.this.trackInfoShoutcast = "" + (shoutcastInfo.status != 0 ? Audio275466.this.getString(R.string.metadata_status_online) : Audio275466.this.getString(R.string.metadata_status_offline)) + lineBreak + Audio275466.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)}) + lineBreak + Audio275466.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastInfo.peakListeners)}) + lineBreak + Audio275466.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastInfo.maxListeners)}) + lineBreak + Audio275466.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastInfo.bitrate)});
                    }
                    // Artist, album and year are cleared so values from an earlier track do not
                    // linger; their sections are then hidden.
                    Audio275466.this.trackInfoArtist = "";
                    Audio275466.this.trackInfoAlbum = "";
                    Audio275466.this.trackInfoYear = "";
                    Audio275466.this.trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; onSaveInstanceState overwrites this
                    // with the live scroll position.
                    Audio275466.this.trackInfoScrollY = 0;
                    Audio275466.this.showingTrackInfo = true;
                    Audio275466.this.showDialog(2);
                    Audio275466.this.isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on uses the active tint; any other mode resets the shuffle icon and uses the
     * inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(repeatTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(playTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(repeatTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this activity's list and to the service's list, updates the
     * indicator, persists the mode and toasts when a message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the list right away.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when hasSameOrder says its order differs from
            // ours, or when this activity has no list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored as the enum name under PLAYLIST_MODE in a shared preferences file, where
        // getShuffleMode reads it back; commit writes synchronously.
        SharedPreferences settings = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes get the plain repeat icon with the inactive tint; ONE_TRACK gets the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(repeatTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(playTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(playTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(repeatTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this activity's list, updates the indicator,
     * persists the mode under REPEAT_MODE and toasts when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; pressing back
     * or touching outside reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playing and the service holds our list, and exactly one of the two
     * buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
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

    void clearTrackInfoTask() {
        infoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        pendingInfoItem = null;
    }

    /**
     * False for a null URI or one equal to lastBadUrl, true otherwise. Example: with lastBadUrl
     * null, any non-null URI gives true.
     */
    private boolean isNewBadUrl(String url) {
        if (url == null || url.equals(lastBadUrl)) {
            return false;
        }
        return true;
    }

    /**
     * First step of the ringtone chain when writing system settings still needs user approval. OK
     * opens the system settings page for this package with request code 50, and onActivityResult
     * picks up the pending type and track afterwards.
     */
    private void requestWriteSettingsPermission(int permissionType, final int menuItemId) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = menuItemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio275466.this.pendingPermissionType = -1;
                        Audio275466.this.pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.symelia.pikatperkutut.kututjuara"));
                        // onActivityResult recognises code 50 as the return from this settings
                        // screen.
                        Audio275466.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio275466.this.pendingPermissionType = -1;
                        Audio275466.this.pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio275466.this.pendingPermissionType = -1;
                Audio275466.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place. If the service holds
     * a list that is not this activity's list (isSame) and does not match the new one either, the
     * service is left untouched and the method returns early. In every other case the service gets
     * the new list and restarts from position 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                if (!oldPlaylist.isSame(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item being
                    // played; otherwise the playing item is looked up in the new list, first as an
                    // item and then by its URI.
                    int selectedTrack = oldPlaylist.getCurrentIndex();
                    if (selectedTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(selectedTrack), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            // Example: the service is on "b.mp3" and the new list holds it at
                            // index 2, so the new list's current index becomes 2. If it is not
                            // found, -1 fails isValidIndex and the index is left alone.
                            selectedTrack = newPlaylist.indexOf(playingItem);
                            if (selectedTrack == -1) {
                                selectedTrack = newPlaylist.indexOf(playingItem.uri);
                            }
                        } else {
                            selectedTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedTrack)) {
                        newPlaylist.setCurrentIndex(selectedTrack);
                    }
                }
                // This runs whenever the service had a list, including the isSame case, so the new
                // list carries the service's live playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset to 0, as at every other setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist: when cleanup is enabled it
     * flags cached files missing from disk as unavailable, it starts queued downloads when
     * auto-download is on, and it keeps each item's playing, streaming or paused state in line
     * with the service. It returns whether anything changed, and onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio275466 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean playlistChanged;
            // Reads activity fields from a worker thread; cancellation is checked before each
            // item.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Disk checks run only when cache cleanup is enabled; otherwise a cache record
                // marked available is taken at its word.
                boolean checkCachedFiles = CacheSettings.isCleanupEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isPlayingSelectedPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, isPlayingSelectedPlaylist is false and it
                    // guards every use of isPlaying below.
                    AudioItem playingItem = isPlayingSelectedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    playlistChanged = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isPlaying = item.isSameAs(playingItem);
                            if (activity.audioCacheService.contains(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.available) {
                                    // Example: cleanup on and no file at getFilePath(uri), so the
                                    // record is flagged unavailable and the list is redrawn.
                                    boolean fileExists = !checkCachedFiles || (activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getFilePath(filename)).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(filename, false);
                                        playlistChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Only queued, cacheable, non-live items are downloaded, with the
                                // same arguments as menu group 12.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingSelectedPlaylist || !isPlaying) {
                                        // A record left in PLAYING or STREAMING is reset to
                                        // STOPPED unless it is the item the service is playing
                                        // from this list.
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // The item the service is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped service leaves its state as is.
                            if (isPlayingSelectedPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the availability check runs.
                    int n = activity.playlist.size();
                    playlistChanged = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.audioCacheService.contains(filename) && activity.audioCacheService.getItem(filename).available) {
                                boolean fileExists = !checkCachedFiles || (activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getFilePath(filename)).exists());
                                if (!fileExists) {
                                    activity.audioCacheService.setAvailable(filename, false);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                playlistChanged = false;
            }
            // Boxed for the raw AsyncTask result type; onPostExecute unboxes it.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            // A cancelled task, such as one stopped by onStop, does not redraw.
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * One Toast is reused, so repeated taps replace its text instead of queueing new toasts. Null
     * or empty text shows nothing.
     */
    private void showToast(String toast) {
        if (toast != null && toast.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the two tints and paints the playback controls with them. A menuColor of -1 means none
     * was given, so the active tint comes from the toolbar theme's text color; the inactive tint
     * is then derived from the active one. onCreate passes -1 and onToolbarSwatchReady its
     * foreground color.
     */
    private void applyThemeColors(int menuColor) {
        if (menuColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            // With no toolbar theme the active tint keeps its previous value.
            if (toolbarTheme != 0) {
                this.playTintColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
            }
        } else {
            this.playTintColor = menuColor;
        }
        this.repeatTintColor = this.playTintColor;
        // The parameter is reused to hold the toolbar theme resource.
        menuColor = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (menuColor != 0) {
            this.repeatTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, menuColor), this.playTintColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.playTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.playTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.playTintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.playTintColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.playTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.playTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.repeatTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.repeatTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.playTintColor);
        }
    }

    /**
     * Needs mounted external storage and a valid track index. A live stream can never become a
     * sound. A phone ringtone also needs a device with a telephony radio; notification
     * and alarm sounds do not. Every refusal ends in a long toast.
     */
    private void startSetRingtone(int menuItemId, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(menuItemId)) {
                    selectedItem = playlist.getItem(menuItemId);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasCellularNetwork() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The ringtone service gets the item, the playlist's folder and the type;
                        // its outcome comes back as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up once and skips silently when the layout has no such view.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts a track from this activity's list: makes it current, gives the service the list
     * without auto-play and sends the play action with the index. The item is read from the
     * adapter, so nothing is sent when the adapter has no item at that position or the service is
     * not connected yet.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar fetch the new now-playing text
            // from the service.
            trackTitleView = null;
            if (serviceBound) {
                updateSeekBar();
                return;
            }
            // When not yet bound, the same play intent is used to bind; the connection callback
            // then refreshes the UI.
            serviceBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The text is kept in statusText even when no title view is found.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track arrays. An empty playlist
     * carrying the id, current modes and owner class is stored with the manager before the service
     * is started; the manager is told to save after expanding, the refresh action shows busy, and
     * the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275466_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio275466/playlist_759582_672437_275466";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio275466_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275466_track_files);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275466_track_titles);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275466_track_descriptions);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275466_track_types);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275466_playlist.json");
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist: the adapter is created once and afterwards only given the new
     * list, and the list scrolls to the row saved by savePlaylistState.
     */
    private void refreshPlaylistList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275466));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Covers the case where the service connected before the playlist arrived, using the
            // same rule as onServiceConnected.
            if (needInitialLoad && playlist != null && audioService != null) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                needInitialLoad = false;
            }
        }
    }

    /**
     * The stored name wins: with preferences available a missing key yields OFF, and
     * RepeatMode.valueOf throws IllegalArgumentException for a name that is not a constant. The
     * playlist, then the service, are consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences, plus the list's player state and current index when a list exists.
     * refreshPlaylistList reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True when the service holds a list matching ours, whether it is playing, paused or stopped;
     * false when either side is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist())) ? false : true;
    }

    /**
     * Returns "audio_event"; the callers in this class discard the value.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 this permission is granted at install, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true unless TelephonyManager reports PHONE_TYPE_NONE. It is also true when the
     * telephony service is unavailable.
     */
    private boolean hasCellularNetwork() {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Shows the refresh item as busy, or records the request for onCreateOptionsMenu when the menu
     * does not exist yet.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The bar
     * is disabled unless the service holds this activity's list; with a track loaded its maximum
     * is the track duration, and the once-per-second updater is started while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title comes from the service only when the cached view was dropped, as
                // playTrackAt and onStop do.
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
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
            // Only drags by the user seek, and only when the service holds our list; the elapsed
            // text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the current list in the manager's shared slot and asks it to write the playlist JSON.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.action.SAVE", null, this, Audio275466_PlaylistManager.class);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275466_playlist.json");
        Audio275466_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; a tap plays that row at once.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the track index, which
     * onContextItemSelected reads back. The ringtone entry also needs a telephony radio.
     */
    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularNetwork()) {
                contextMenu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275466_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write settings screen. If the permission is now
     * granted and a request is pending, the chain goes on to the storage step; if not, the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionAndSave(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play sends the service this list and the current index,
     * pause and stop forward to the service, and previous and next step the service when it holds
     * our list or else move this list's selection. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a list the index sent is 0.
                    intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is not on this list, only the highlighted row here moves,
                // without starting playback.
                if (isCurrentPlaylistPlaying()) {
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
                if (isCurrentPlaylistPlaying()) {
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
                switch (getRepeatMode()) {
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
     * Handles a per-track menu choice; the group id selects the action and the item id is the
     * track index, with -1 going to super. Groups 1 to 3 need WRITE_SETTINGS and then storage
     * access, 4 shares, 6 starts an info lookup through dialog 3, 11 to 13 and 19 download, cancel
     * or delete the cached file, 14 and 15 play, 16 pauses, 17 stops and 18 rewinds.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int menuItemId = item.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // With the settings permission already there, the chain skips to the
                        // storage step.
                        requestStoragePermissionAndSave(1, menuItemId);
                    } else {
                        requestWriteSettingsPermission(1, menuItemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(2, menuItemId);
                    } else {
                        requestWriteSettingsPermission(2, menuItemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(3, menuItemId);
                    } else {
                        requestWriteSettingsPermission(3, menuItemId);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(menuItemId);
                        if (selected != null) {
                            String trackDescription = describeTrack(selected);
                            // Example: when describeTrack gives an empty string, the station name
                            // from appLabelId is shared instead.
                            String shareText = trackDescription.length() == 0 ? getString(R.string.listening_to, AppUtils.getStationName(this, appLabelId)) : trackDescription;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(menuItemId);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        // onPrepareDialog(3) reads this item and starts the lookup.
                        pendingInfoItem = selected;
                        showDialog(3);
                    }
                }
                return true;
            // Groups 11 and 12 differ only in the autoplay flag, true for 11 and false for 12, as
            // the started-service intents show; without a bound cache service the download is
            // requested by such an intent.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(menuItemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false, true);
                        } else {
                            intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(menuItemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false, false);
                        } else {
                            intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                if (!(playlist == null || audioCacheService == null)) {
                    AudioItem selected = playlist.getItem(menuItemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            case 14:
                playTrackAt(menuItemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playTrackAt(menuItemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // appended is true only when the service plays this list and the chosen row is its
                // current track; only then is the pause sent.
                boolean appended = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId);
                if (appended) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                appended = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId);
                if (appended) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Rewind: the current track of this list seeks to 0, and the cached offset for the
            // track's URI is reset whenever a cache service exists. The list is redrawn when
            // either happened.
            case 18:
                if (!(audioService == null || playlist == null)) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setOffset(playlist.getUri(menuItemId), 0);
                        }
                        appended = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setOffset(playlist.getUri(menuItemId), 0);
                        appended = true;
                    } else {
                        appended = false;
                    }
                    if (appended) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy through the bound service, or by a started service intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(menuItemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selected.uri);
                        } else {
                            intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the music controls into their stub, wires the buttons and the list, restores dialog
     * and menu state from a saved bundle and then obtains the playlist: it waits for a load
     * already in progress, asks the manager to load an expandable list, or builds a fixed list
     * from the array resources and shows it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio275466_activity_title);
        int viewId = R.id.music_controls;
        ViewStub actionStub = (ViewStub) findViewById(viewId);
        if (actionStub != null) {
            actionStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the ID from its own layout.
            actionStub.setInflatedId(View.NO_ID);
            // If inflation returns no view the stub is hidden.
            if (actionStub.inflate() == null) {
                actionStub.setVisibility(View.GONE);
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means unset. The field is filled once from AppUtils.getAppLabelId and later passed to
        // AppUtils.getStationName for the fallback share text.
        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppLabelId(this);
        }
        boolean loadTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys match those written by onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                loadTrackInfo = true;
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
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh launch may auto-start track 0.
        needInitialLoad = savedInstanceState == null;
        // A load or expansion already running, for example across a rotation, is not started
        // again; the busy indicator shows only while expanding.
        if (Audio275466_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio275466_track_types, R.array.Audio275466_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio275466_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275466_track_types, R.array.Audio275466_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000;
                // Example: a fresh launch asks for a copy at most 24 hours old; with the info
                // dialog open or a lookup pending the max age is 0.
                if (showingTrackInfo || loadTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A fixed list is built synchronously from the four track arrays with the
                // persisted modes and shown at once; track 0 auto-starts once the service
                // connects.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio275466/playlist_759582_672437_275466";
                Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audio275466_track_files, R.array.Audio275466_track_titles, R.array.Audio275466_track_descriptions, R.array.Audio275466_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                refreshPlaylistList();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Theme-based tints first; onToolbarSwatchReady replaces them when the toolbar colors
        // arrive.
        applyThemeColors(-1);
    }

    /**
     * Builds dialog 2, the track info view, and dialog 3, an indeterminate progress dialog for the
     * lookup. Dismissing dialog 2 clears showingTrackInfo; cancelling dialog 3 cancels the running
     * lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio275466.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio275466.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            // Removing rather than dismissing means the next showDialog(3) builds
                            // a fresh dialog.
                            Audio275466.this.removeDialog(3);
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
     * Inflates the options menu, pins the share item as an action or removes it, and keeps the
     * refresh item only when needRefreshAction is set, replaying a busy request recorded before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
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

    /**
     * Cancels a pending lookup and drops the service reference; the binding itself is released in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Share builds its text from the service's now-playing text plus a
     * remote URI when the service has a track, otherwise from the list's current item, and falls
     * back to the station name. The shuffle choices leave handled false, so super also receives
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first, because refreshPlaylistList scrolls the rebuilt
            // list back to it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                String trackDescription = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                        trackDescription = describeTrack(playlist.getCurrentItem());
                    }
                } else {
                    String trackName = audioService.getNowPlayingText();
                    // Example: now-playing text "Tune" on a remote stream gives the listening_to
                    // text for "Tune", a space, then the stream URI; the no_track text is never
                    // shared.
                    if (!(trackName == null || trackName.length() <= 0 || trackName.equals(getString(R.string.no_track)))) {
                        trackDescription = getString(R.string.listening_to, new Object[]{trackName});
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (!(trackInfo == null || !trackInfo.isRemote())) {
                        if (trackDescription.length() > 0) {
                            trackDescription = trackDescription + " ";
                        }
                        trackDescription = trackDescription + trackInfo.uri;
                    }
                }
                String shareText = trackDescription.length() == 0 ? getString(R.string.listening_to, new Object[]{AppUtils.getStationName(this, appLabelId)}) : trackDescription;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * For dialog 2 it fills each section from the trackInfo fields; for dialog 3 it starts the
     * lookup for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            View headingView;
            View lineView;
            TextView textView;
            if (!showingTrackInfo || trackInfoView == null) {
            } else {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(trackInfoTitle);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, rule line and text) is hidden as a group when its text is
                // null or empty.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after layout, when the restored offset can
                            // take effect.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Starts the lookup for pendingInfoItem while the progress dialog shows. A live stream
            // fetches its page, except for the URI that failed last time (lastBadUrl), which goes
            // straight to an info dialog without stream details. Other items read metadata from
            // the bundled asset or from the URI.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        pendingInfoItem = item;
                        // The fetch result goes to the load callback for this item; infoTask keeps
                        // a handle for cancelling.
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio275466_TrackLoadCallback(this, item));
                        this.infoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    TrackInfoListener trackInfoListener = new Audio275466_TrackInfoCallback(this, item);
                    // Bundled tracks are read through an asset file descriptor; other items fetch
                    // metadata from their URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        this.infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder uses the uri as is.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // A missing asset clears the lookup state and posts the fallback
                            // runnable for the item.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio275466_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        MetadataFetchTask metadataTask = new MetadataFetchTask(trackInfoListener);
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item the progress dialog is removed on the next handler turn.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio275466.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem shuffleModeItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int id;
                switch (getRepeatMode()) {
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
                MenuItem repeatModeItem = repeatModeMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by requestStoragePermissionAndSave. When
     * storage access is granted the pending track is set; in every case the pending state is
     * cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For an expandable list the manager's status decides: an EXPANDED list is expanded again and
     * a SAVED one is reloaded with a 24 hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus result = Audio275466_PlaylistManager.getStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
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
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, dialog text, live scroll offset of the open info dialog, menu flags
     * and title text, under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

    /**
     * Binds the player service unless it is bound or already binding, binds the cache service,
     * registers the player, ringtone and playlist receivers once each, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested prevents a second bind while the first is still connecting;
        // playTrackAt sets it too.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action with player type 0 is used for the bind.
            Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start while unbound; its connection queues a cache load and a fresh
        // CacheSyncTask.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers and drops cached views so
     * onStart finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio275466_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Paints the controls bar with the toolbar background when one is given and reapplies the
     * tints from the foreground color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout actionStub = (LinearLayout) findViewById(R.id.music_controls);
            if (actionStub != null) {
                actionStub.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the controls from player broadcasts, but only while the service holds this
     * activity's list; broadcasts for another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                RecyclerView.Adapter adapter;
                if ("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.STATE");
                    intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException when the state extra is not a
                    // PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button and resets the position to 0:00 before
                        // audio starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the position and clears the title, unless it already
                        // shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        // Playing goes through updateSeekBar, which sets the duration and restarts
                        // the progress updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their states follow the service.
                    adapter = recyclerView.getAdapter();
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
                    // Empty text becomes no_track; with the service stopped and a real title
                    // showing, the title is blanked instead.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitleText(text);
                } else if (!"com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED".equals(action)
                        && "com.symelia.pikatperkutut.kututjuara.broadcast.ERROR".equals(action)) {
                    // Reached only for ERROR; TRACK_CHANGED gets no handling here.
                    String message = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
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

    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace the current one,
     * keep the persisted modes, are synced into the service and shown; a list that could not be
     * loaded is expanded from the resources; an expansion error stops the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean newPlaylistPlaying = true;
            String action = intent.getAction();
            if ("com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service is handed the loaded list below
                // only when it is connected and holds no list or one matching the previous list.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    newPlaylistPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio275466_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once.
                    savePlaylist();
                    if (newPlaylistPlaying) {
                        // newPlaylistPlaying is false whenever audioService is null, so this
                        // dereference only runs with a connected service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Restarts the blink when the service is paused on this list, as
                    // onServiceConnected does.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    newPlaylistPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio275466_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // No save here, because expandPlaylist already asks the manager to save after
                    // expanding.
                    if (newPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the busy indicator started by expandPlaylist.
                hideRefreshAction();
            } else if (!"com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.symelia.pikatperkutut.kututjuara.Audio275466.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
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
}
