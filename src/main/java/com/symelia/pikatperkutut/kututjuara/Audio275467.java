/*
 * Runs a screen that shows an audio playlist in a RecyclerView and controls playback through a
 * bound player service, with a bound cache service for downloads. The playlist is either built
 * directly from four resource arrays or, when those resources are expandable, loaded or expanded
 * by a separate playlist manager service that reports back through broadcasts handled by
 * PlaylistManagerReceiver. Player state changes reach AudioServiceReceiver, which updates the seek
 * bar, time labels, title and play/pause buttons. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both this screen's playlist and the service's. A per-track context
 * menu can set a track as a ringtone, notification or alarm sound through a chain of permission
 * steps, share it, show its details in a dialog, or manage its cached download. Service bindings
 * and receivers are set up in onStart and released in onStop, so the service fields can be null
 * outside that window.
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
 * Main activity class
 */
public class Audio275467 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean markerEnabled = true;

    /**
     * Shared-preferences file that holds the shuffle and repeat modes under "PLAYLIST_MODE" and
     * "REPEAT_MODE". Scroll row and playback position go to getPreferences instead, which is a
     * separate file private to this activity.
     */
    private static final String PREFS_NAME = "com.symelia.pikatperkutut.kututjuara.AudioActivity";
    /**
     * File name sent with every load, expand and save request, so all three requests act on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio275467_playlist.json";
    /**
     * Id given to each playlist this screen builds, both the one seeded before an expansion and
     * the one built from resources in onCreate.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio275467/playlist_759582_672437_275467";
    /**
     * Intent extra keys read by the receiving services. A service only sees an extra under the
     * exact key it reads, so changing one of these strings on this side alone breaks the hand-off.
     */
    private static final String EXTRA_FILENAME = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TRACK_INDEX = "com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.symelia.pikatperkutut.kututjuara.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY";
    /**
     * Age limit sent with a load request, in milliseconds: 86400000 ms is 24 hours. onCreate sends
     * 0 instead while track info is being shown or restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Lowercases the literal before appending the suffix, so the result is "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Track whose details are being looked up. It is set before the progress dialog opens, read by
     * onPrepareDialog to start the lookup, saved under "GettingTrackInfo", and cleared when the
     * result arrives, on cancel, on a failed asset open and in onDestroy.
     */
    AudioItem pendingTrackItem;

    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; null when no lookup is running.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * Compared by isNewBadUrl to decide whether a live stream's HTML is fetched; saved and
     * restored under "LastBad7Html". Declared volatile, so a write on one thread is seen by reads
     * on others.
     */
    volatile String lastBadUrl;

    /**
     * True when the track resources can be expanded by the playlist manager. It selects the
     * asynchronous load path in onCreate and gates saving in onStop and reloading in onRestart;
     * saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. Whichever of refreshAdapter or the player
     * connection first sees both a playlist and a bound service may start track 0, then clears the
     * flag so the auto-start happens at most once.
     */
    private boolean initialLoad;

    /**
     * Set when a retained instance is handed over, cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action whose expanded action view serves as the busy indicator. Null before the menu
     * exists or when the refresh action was removed from the menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether onCreateOptionsMenu keeps the refresh action; set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean refreshActionNeeded;
    /**
     * Records a busy-indicator start asked for before the menu existed, so onCreateOptionsMenu can
     * start it once the refresh item is found; saved across recreation.
     */
    private boolean refreshPending;

    /**
     * Turns a RingtoneManager type into its localized label for toasts. Any value other than the
     * three types throws IllegalArgumentException, so callers must pass one of
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;

        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return typeName;
    }

    /**
     * Builds the share text for one item. With a title, the non-empty artist, album and year
     * follow in parentheses, comma-separated; for example title "Song", artist "A" and year "1999"
     * give "Song (A, 1999)". Remote items also get a space and their uri. Without a title only the
     * uri is used, or "" when it is missing, and a null item also gives "". The result is always
     * passed through the R.string.listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText;

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                nowPlayingText = title;

                String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    // Whichever of artist, album and year comes first takes the opening place, and
                    // only later fields get a ", " prefix, so no comma follows the "(". For
                    // example album "B" and year "2001" give "(B, 2001)".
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

                // Remote items carry their uri after the details, for example "Song (A) " followed
                // by the uri. The length check keeps a space from being added in front of the uri
                // when nothing precedes it.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        } else {
            nowPlayingText = "";
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    // Request codes for the permission flow; also the context menu groups that start it
    private static final int SOUND_RINGTONE = 1;
    /**
     * These values also serve as the permission request codes, so onRequestPermissionsResult maps
     * a result straight back to the sound type.
     */
    private static final int SOUND_NOTIFICATION = 2;
    private static final int SOUND_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending set-as-sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Sound type and row index carried across the permission dialogs and system screens; -1 means
     * nothing is pending. Both are reset to -1 when the flow finishes or is declined, and
     * onActivityResult only continues while both are set.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;

    /**
     * Recommended swatch color, also used as the background of the music control bar.
     */
    private int toolbarColor;
    /**
     * Resource id of the app label, resolved once in onCreate while still -1 and used to name the
     * station in fallback share text.
     */
    int appLabelId = -1;

    /**
     * Second step of the set-as-sound chain, after write settings. If storage writing is already
     * granted it calls setAsSound at once and clears the pending request. Otherwise it asks for
     * the permission with the sound type as request code, showing a rationale dialog first when
     * the platform asks for one; onRequestPermissionsResult then completes the request.
     */
    private void checkStoragePermission(int soundType,
                                        int itemIndex) {
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending sound type (1 to 3) doubles as request code, so the
                                // result handler knows which sound to set without any other state.
                                ActivityCompat.requestPermissions(Audio275467.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            default:
                                // The negative button clears the pending request, so a later
                                // result cannot act on it.
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(message,
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: the system dialog is shown directly and the pending values
                // stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Permission already held: map the request constant to the RingtoneManager type. An
            // unknown value does nothing and still clears the pending request.
            switch (soundType) {
                case SOUND_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SOUND_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SOUND_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, so it must tell them apart by its which argument; only
     * BUTTON_POSITIVE goes ahead. Back or an outside tap calls cancelListener instead of the click
     * listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the playlist stored in PLAYLIST_FILENAME, passing
     * maxAge along as the age-limit extra. The outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent svcIntent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.action.LOAD",
                null,
                this,
                Audio275467_PlaylistManager.class);

        svcIntent.putExtra(EXTRA_FILENAME,
                PLAYLIST_FILENAME);

        svcIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(svcIntent);
    }


    /**
     * Ids for the managed-dialog API: onCreateDialog and onPrepareDialog switch on them. The
     * progress dialog's prepare step starts the lookup and the info dialog shows its result.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * True while the info dialog is up. The dialog's OK and cancel handlers clear it, it is saved
     * across recreation, and onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the info dialog: captured in onSaveInstanceState, restored in onCreate
     * and reapplied after layout in onPrepareDialog. Set to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Content view inflated by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Texts shown by the info dialog. A null or empty one hides that section's heading, divider
     * and text. All six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * True when the uri is non-null and differs from lastBadUrl. A null uri gives false, so no
     * HTML fetch is started for it.
     */
    private boolean isNewBadUrl(String uri) {
        return ((uri != null) && !uri.equals(lastBadUrl));
    }


    /**
     * Fills the dialog fields for one item. Metadata that is neither null nor the shared empty
     * instance adds its song title below the item title and a status block; otherwise only the
     * item title is used and the status block is "", which hides that section. The empty case is
     * found by identity, so a different object without content still counts as real metadata.
     * Artist, album and year are always cleared here, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
            String nl = System.getProperty("line.separator");

            // A non-empty song title goes below the item title after a blank line, for example
            // "Radio X", an empty line, then "Current Song".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // status is non-zero for online. The listener counts and bitrate are joined one per
            // line.
            trackInfoShoutcast = ((metadata.status != 0) ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + nl +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)) + nl +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)) + nl +
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)) + nl +
                    getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * Takes a lookup result and shows it. The fields are cleared first to mark the lookup as
     * finished, then the dialog work is posted through the handler, which the activity created on
     * the main thread. Null metadata posts the error runnable instead. With no handler nothing is
     * posted.
     */
    void showTrackInfo(final AudioItem item,
                               final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if ((handler != null) && (metadata == null)) {
            handler.post(new Audio275467_TrackInfoErrorRunnable(this));
        } else if (handler != null) {
            Runnable r = new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next lookup gets a
                    // freshly built one from onCreateDialog.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    setTrackInfo(item, metadata);

                    // Both fields must be set before showDialog, because onPrepareDialog reads
                    // them to decide whether and how to fill the view; new info starts scrolled to
                    // the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadUrl(item.uri);
                }
            };

            handler.post(r);
        }
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        pendingTrackItem = null;
    }


    /**
     * Tints the shuffle button: active color for SHUFFLE, inactive color otherwise. Only the
     * SEQUENTIAL and default branches also reset the drawable. Does nothing if the button is not
     * in the layout.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, shuffling them when
     * turning shuffle on, then redraws the icon, stores the mode name and toasts msg when it is
     * non-empty. Either playlist may be null; the preference is written in every case.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList;

        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        } else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            // Shuffle the service's list too unless it is the same as this one
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((this.playlist != null) ? !serviceList.hasSameOrder(this.playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        // commit() writes the preference synchronously, so getShuffleMode reads the new value on
        // its next call.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Sets the repeat icon: ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and
     * ALL_TRACKS get the active tint, OFF and anything else the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service first, then to this playlist, redraws the icon, stores it
     * under "REPEAT_MODE" and toasts msg if given. Either target may be null; the stored
     * preference is what playlist loads and icon updates read back later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Redraws both mode icons from the stored modes; called after a playlist load and when the
     * player connects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }


    /**
     * The stored preference wins. Because the lookup defaults to SEQUENTIAL's name, a non-null
     * prefs object always yields a mode, and the fallback to this playlist, then the service, then
     * SEQUENTIAL only runs when prefs is null. Stored text that is not a ShuffleMode name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            String text = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(text);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as the default name and final
     * fallback; stored text that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            String text = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(text);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, and, when a playlist exists, its
     * player state name and current index, into this activity's own preferences. refreshAdapter
     * scrolls back to "listIndex". Does nothing before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service and a playlist that matches the service's one. The controls
     * use it to choose between commanding the service and just moving the local selection.
     */
    private boolean isPlaylistPlaying() {
        return ((this.audioService != null) &&
                (this.playlist != null) &&
                this.playlist.matches(this.audioService.getPlaylist()));
    }

    // Brings a freshly loaded playlist in line with the one the service is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a bound service and a new playlist. The service ends up with the new list
        // unless the early return below fires, which leaves the service's own list in place.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            // With no service playlist the new list is handed over directly, without copying a
            // position or state.
            if (servicePlaylist != null) {
                Playlist.sync();

                // The service holds a different list object: it is replaced only when it matches
                // the new list; otherwise the method returns.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Carry the playing position over. The service list's index is used only when
                    // it is set and points at the item the service reports as current; otherwise
                    // that item is looked up in the new list, first as an item, then by uri. For
                    // example, index 3 holding a different track falls back to
                    // newPlaylist.indexOf(currentItem).
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();

                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is not valid, including -1 from a failed lookup, leaves the
                    // new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's playback state onto the new list whenever the service had a
                // playlist.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Asks the cache service for the file path of a uri and checks that file on disk. False
     * without a cache service or with a null or empty uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return (this.cacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Row tap from the adapter: a non-negative position starts that track through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row with a valid index. Each entry's group id names the
     * action for onContextItemSelected and its item id carries the row position. This method adds
     * only track info (when the item exists), ringtone (with telephony), notification, alarm and
     * share, each behind its switch.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Don't set ringtone if it's not even a phone
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_SOUND_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARING_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids that onContextItemSelected switches on. The first three share values with
     * SOUND_RINGTONE to SOUND_ALARM but are separate constants; those groups pass their own SOUND_
     * constant on.
     */
    private final static int RINGTONE_CONTEXT_GROUP_ID = 1;
    private final static int NOTIFICATION_SOUND_CONTEXT_GROUP_ID = 2;
    private final static int ALARM_SOUND_CONTEXT_GROUP_ID = 3;
    private final static int SHARING_CONTEXT_GROUP_ID = 4;
    private final static int TRACK_INFO_CONTEXT_GROUP_ID = 6;
    private final static int DOWNLOAD_PLAY_CONTEXT_GROUP_ID = 11;
    private final static int DOWNLOAD_CONTEXT_GROUP_ID = 12;
    private final static int CANCEL_DOWNLOAD_CONTEXT_GROUP_ID = 13;
    private final static int PLAY_TRACK_CONTEXT_GROUP_ID = 14;
    private final static int PLAY_TRACK_AFTER_DOWNLOADING_CONTEXT_GROUP_ID = 15;
    private final static int PAUSE_TRACK_CONTEXT_GROUP_ID = 16;
    private final static int STOP_TRACK_CONTEXT_GROUP_ID = 17;
    private final static int RESTART_TRACK_CONTEXT_GROUP_ID = 18;
    private final static int DELETE_CONTEXT_GROUP_ID = 19;


    /**
     * Handles a context entry: the item id is the row position set in onItemContextMenu, and -1
     * goes to the superclass. Each known group returns true even when its action was skipped for a
     * missing playlist, item or service; unknown groups return the superclass result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs two permissions in order: write settings first through
                // requestWriteSettingsPermission, then storage through checkStoragePermission.
                // Each step records the pending type and row so the flow can resume after a system
                // screen or dialog.
                case RINGTONE_CONTEXT_GROUP_ID:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(SOUND_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(SOUND_RINGTONE, position);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_CONTEXT_GROUP_ID:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(SOUND_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(SOUND_NOTIFICATION, position);
                        }
                    }
                    break;
                case ALARM_SOUND_CONTEXT_GROUP_ID:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(SOUND_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(SOUND_ALARM, position);
                        }
                    }
                    break;
                // Shares the row's now-playing text as plain text through ACTION_SEND. A missing
                // playlist or item shows an error toast and nothing is started.
                case SHARING_CONTEXT_GROUP_ID:
                    if (this.shareEnabled) {
                        Intent shareIntent;

                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);

                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);

                                // Fallback text naming the station, used when the built text is
                                // empty.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppUtils.getStationName(this, this.appLabelId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case TRACK_INFO_CONTEXT_GROUP_ID:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Remember the item and open the progress dialog; the lookup itself
                            // starts in onPrepareDialog for TRACK_INFO_PROGRESS_DIALOG_ID.
                            this.pendingTrackItem = audioItem;

                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                // Download then play: only cacheable items that are not live streams qualify. With
                // the cache service bound it is called directly; otherwise a DOWNLOAD intent
                // starts the service with the uri and AUTOPLAY true.
                case DOWNLOAD_PLAY_CONTEXT_GROUP_ID:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra(EXTRA_FROM_URI,
                                        audioItem.uri);

                                downloadIntent.putExtra(EXTRA_AUTOPLAY,
                                        true);

                                startService(downloadIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Download only: same rules as above, with AUTOPLAY false on the intent path.
                case DOWNLOAD_CONTEXT_GROUP_ID:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra(EXTRA_FROM_URI,
                                        audioItem.uri);

                                downloadIntent.putExtra(EXTRA_AUTOPLAY,
                                        false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent path for it.
                case CANCEL_DOWNLOAD_CONTEXT_GROUP_ID:
                    if ((this.playlist != null) && (this.cacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case PLAY_TRACK_CONTEXT_GROUP_ID:
                    playTrack(position);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PLAY_TRACK_AFTER_DOWNLOADING_CONTEXT_GROUP_ID:
                    playTrack(position);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and restart act only when this row is the current track of the list
                // the service plays; for any other row nothing is sent to the service.
                case PAUSE_TRACK_CONTEXT_GROUP_ID:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean playing = (this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position));

                        if (playing) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);

                            Intent intent = new Intent(this.audioService.getPauseAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                case STOP_TRACK_CONTEXT_GROUP_ID:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean playing = (this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position));

                        if (playing) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);

                            Intent intent = new Intent(this.audioService.getStopAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                // Restart seeks to 0 when the row is playing. With a cache service the stored
                // offset for the row's uri is set to 0 whether or not it plays, and the list is
                // redrawn in both cases.
                case RESTART_TRACK_CONTEXT_GROUP_ID:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean playing = (this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position));
                        boolean notify;

                        if (playing) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);

                            if (this.cacheService != null) {
                                this.cacheService.setOffset(this.playlist.getUri(position), 0);
                            }

                            notify = true;
                        } else if (this.cacheService != null) {
                            // Blank out any saved playback offset for the track
                            this.cacheService.setOffset(this.playlist.getUri(position), 0);

                            notify = true;
                        } else {
                            notify = false;
                        }

                        if (notify) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file directly, or through a DELETE intent when the
                // cache service is not bound.
                case DELETE_CONTEXT_GROUP_ID:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);

                                deleteIntent.putExtra(EXTRA_FROM_URI,
                                        audioItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }


    /**
     * First step of the set-as-sound chain when Settings.System.canWrite is false. It records the
     * pending request and asks for confirmation; OK opens the system write-settings screen for
     * this package, and its result comes back to onActivityResult under
     * WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        this.pendingSoundType = soundType;
        this.pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.symelia.pikatperkutut.kututjuara"));

                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(message,
                listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Starts a fresh expansion of the track resources. The manager's shared playlist slot is
     * seeded with a playlist carrying this screen's id, current modes and owner class; the intent
     * carries the four resource array ids, the file name and a save-after-expanding flag; then the
     * busy indicator starts. PlaylistManagerReceiver stops the indicator on PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio275467_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = PLAYLIST_STORAGE_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // The seed is placed in the manager's shared slot before the service is started with the
        // intent.
        Audio275467_PlaylistManager.setCurrentPlaylist(builder.build());

        svcIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio275467_track_files);
        svcIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio275467_track_titles);
        svcIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275467_track_descriptions);
        svcIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio275467_track_types);

        svcIntent.putExtra(EXTRA_FILENAME,
                PLAYLIST_FILENAME);

        svcIntent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(svcIntent);

        startRefreshAnimation();
    }

    /**
     * Layout used by the base class when it sets up the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Background pass over the playlist against the cache service; it returns whether any entry
     * changed so onPostExecute can redraw the list. It reaches the activity through outerActivity,
     * which must be set before execute(). With the player bound it also brings each entry's play
     * state in line with the service; without it only missing files are checked.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Boolean, Boolean> {
        Audio275467 outerActivity;

        /**
         * Returns false without a playlist or cache service; otherwise true once any entry was
         * changed during the pass.
         */
        @Override
        protected final Boolean doInBackground(Object... args) {
            boolean changed;

            if ((this.outerActivity.playlist != null) && (this.outerActivity.cacheService != null)) {
                final boolean checkCachedFiles = CacheSettings.isCleanupEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownload();

                if (this.outerActivity.audioService != null) {
                    final boolean playlistPlaying = this.outerActivity.playlist.matches(
                            this.outerActivity.audioService.getPlaylist());
                    // When the service plays a different list, rows are compared against
                    // AudioItem.empty() instead of the service's track.
                    AudioItem currentItem = playlistPlaying ?
                            this.outerActivity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int itemCount = this.outerActivity.playlist.size();
                    changed = false;

                    // Testing isCancelled on each step lets the cancel(true) in onStop end the
                    // loop early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        final AudioItem item = this.outerActivity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean sameItem = item.isSameAs(currentItem);

                            if (this.outerActivity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.outerActivity.cacheService.getItem(uri);

                                // With checkCachedFiles on, an available entry whose file is gone from
                                // disk is marked unavailable, and changed becomes true.
                                if (cacheItem.available &&
                                        checkCachedFiles && !this.outerActivity.isCachedFileAvailable(uri)) {
                                    this.outerActivity.cacheService.setAvailable(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED entry for a cacheable non-live
                                // item starts downloading. Otherwise an entry still marked PLAYING
                                // or STREAMING that is not the current track of the playing list
                                // is reset to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.outerActivity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        (!playlistPlaying || !sameItem)) {
                                    this.outerActivity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track of this list takes its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused. A
                            // stopped service leaves the entry as it is.
                            if (playlistPlaying && sameItem) {
                                if (this.outerActivity.audioService.isPlaying()) {
                                    if (this.outerActivity.audioService.isStreaming()) {
                                        this.outerActivity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.outerActivity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.outerActivity.audioService.isPaused()) {
                                    this.outerActivity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the missing-file check runs.
                    final int itemCount = this.outerActivity.playlist.size();
                    changed = false;

                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        final AudioItem item = this.outerActivity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            if (this.outerActivity.cacheService.contains(uri) &&
                                    this.outerActivity.cacheService.getItem(uri).available &&
                                    checkCachedFiles && !this.outerActivity.isCachedFileAvailable(uri)) {
                                this.outerActivity.cacheService.setAvailable(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the pass, so the adapter is only touched there. Nothing is
         * redrawn after a cancel or when no entry changed.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && (this.outerActivity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.outerActivity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Stores the text in statusText, which is saved across recreation and compared with the "no
     * track" text by the receiver, and shows it. The view is looked up again when null, since
     * onStop and playTrack clear the cached reference.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }


    /**
     * Current cache pass, started when the cache service connects and cancelled in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;


    /**
     * Last text passed to setTrackTitle; saved under "StatusText" and shown again in onCreate.
     */
    private String statusText;

    /**
     * Looks up the current-time label when it is not cached yet and sets its text; a missing view
     * is skipped.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime for the total-time label.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }


    /**
     * Expands the refresh action's view as a busy indicator. Before the menu exists it only sets
     * refreshPending, which onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * Collapses the indicator if the item exists and always clears any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }


    /**
     * Asks the playlist manager to save the current playlist to PLAYLIST_FILENAME. The list
     * travels through the manager's shared slot, which is set before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.action.SAVE",
                null,
                this,
                Audio275467_PlaylistManager.class);

        saveIntent.putExtra(EXTRA_FILENAME,
                PLAYLIST_FILENAME);

        Audio275467_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both listeners, or
     * swaps the current playlist into the existing one, then scrolls to the row saved by
     * savePlaybackState. On the first load after a fresh start, with the service bound, it starts
     * track 0 when the service is stopped, or paused on a different list.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(Audio275467.this,
                        Audio275467.this,
                        Audio275467.this,
                        this.playlist,
                        R.layout.audio_list_row_audio275467));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.initialLoad && (this.playlist != null) && (this.audioService != null)) {
                boolean playing = this.playlist.matches(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing)) {
                    this.playTrack(0);
                }

                this.initialLoad = false;
            }
        }
    }


    /**
     * Sets up the screen in order: inflates the control bar, wires the buttons to onClick,
     * prepares the list, restores track-info and refresh state, then obtains the playlist.
     * Expandable resources go through loadPlaylist and arrive by broadcast; others are built at
     * once from the four resource arrays. If the manager is already loading or expanding, no new
     * request is sent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio275467_activity_title);

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View stubResult = stub.inflate();

            if (stubResult == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton leftButton = (ImageButton) this.findViewById(R.id.prev);

        if (leftButton != null) {
            leftButton.setOnClickListener(this);
        }

        ImageButton rightButton = (ImageButton) this.findViewById(R.id.next);

        if (rightButton != null) {
            rightButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true); // Improves performance
        this.layoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appLabelId == -1) {
            this.appLabelId = AppUtils.getAppLabelId(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a lookup was pending or the dialog was open
            // at save time.
            restoringTrackInfo = (this.pendingTrackItem != null) || this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Only a fresh start, with no saved state, may auto-play track 0 later.
        this.initialLoad = (savedInstanceState == null);

        if (!Audio275467_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio275467_track_types,
                    R.array.Audio275467_track_files);

            if (this.playlistExpandable) {
                this.refreshActionNeeded = true;

                // While track info is shown or restored, maxAge 0 is sent instead of the 24-hour
                // limit.
                loadPlaylist(((!this.showingTrackInfo && !restoringTrackInfo) ?
                        PLAYLIST_MAX_AGE_MILLISECS : 0L));
            } else {
                // Non-expandable resources: the playlist is built at once with the stored modes
                // and shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = PLAYLIST_STORAGE_KEY;

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio275467_track_files,
                        R.array.Audio275467_track_titles,
                        R.array.Audio275467_track_descriptions,
                        R.array.Audio275467_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();

                this.playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // Manager already busy: a fresh start has no saved flags, so they are recomputed from
            // the resources. An ongoing expansion shows the indicator, and its result reaches the
            // receiver registered in onStart.
            if (savedInstanceState == null) {
                this.refreshActionNeeded = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio275467_track_types,
                        R.array.Audio275467_track_files);
            }

            if (Audio275467_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 selects the colors of the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * recommendedColor -1 means no swatch color; otherwise it becomes the toolbar color and the
     * control bar background. secondaryColor, possibly -1, then drives the icon tints through
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int recommendedColor, int secondaryColor) {
        if (recommendedColor != -1) {
            this.toolbarColor = recommendedColor;

            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(secondaryColor);
    }


    /**
     * For expandable playlists, acts on the status recorded by the manager: EXPANDED starts a new
     * expansion and SAVED reloads the file with the 24-hour limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio275467_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores scroll row and playback position so refreshAdapter can restore them later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.savePlaybackState();

        this.configChanging = false;
    }

    /**
     * Cancels a running track-info lookup and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Marks a configuration change before the retained instance is handed over.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one rather
     * than queueing another toast.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }


    private int lastRotation = -1;


    /**
     * Called each time a managed dialog is shown. For the info dialog it sets the title, or a
     * placeholder when empty, and shows or hides the heading, divider and text of the artist,
     * album, year, status and description sections by whether each field is non-empty. For the
     * progress dialog it starts the lookup for pendingTrackItem, chosen by item kind, or removes
     * the dialog when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                TextView text;
                View heading;
                View line;

                text = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (text != null) {
                    if (this.trackInfoTitle != null && (this.trackInfoTitle.length() > 0)) {
                        text.setText(this.trackInfoTitle);
                    } else {
                        text.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);

                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null && (this.trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);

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

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);

                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && (this.trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);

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

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);

                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && (this.trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);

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

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);

                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && (this.trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);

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

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);

                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null && (this.trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);

                        text.setVisibility(View.VISIBLE);

                        // Scroll is reset sometime afterward, so we have to wait
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            final AudioItem item = this.pendingTrackItem;

            if (item != null) {
                // For live streams, an HTML fetch runs unless this uri equals lastBadUrl. In that
                // case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (this.isNewBadUrl(item.uri)) {
                        this.pendingTrackItem = item;

                        HtmlFetchTask task = new HtmlFetchTask(new Audio275467_TrackLoadCallback(this, item));

                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    // Items that are not live streams: asset files are read through an
                    // AssetInfoTask, anything else through MetadataFetchTask by uri; both report
                    // to the same callback.
                    this.pendingTrackItem = item;

                    TrackInfoListener listener = new Audio275467_TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        this.trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            // The asset path is the playlist folder, "/", then the uri when a
                            // folder is set; for example folder "audio" and uri "a.mp3" give
                            // "audio/a.mp3". Otherwise the uri is used alone.
                            String path = (this.playlist != null) ? this.playlist.folder : null;
                            String assetPath = ((path != null) && !"".equals(path)) ? path + "/" + uri : uri;

                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio275467_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        MetadataFetchTask task = new MetadataFetchTask(listener);

                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Nothing to look up, so just dismiss the progress dialog
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Builds each managed dialog once. The info dialog inflates trackInfoView for onPrepareDialog
     * to fill; its OK and cancel both clear showingTrackInfo so it is not restored after
     * recreation. The progress dialog's cancel stops the lookup and removes itself, but only while
     * a task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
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
            }
            break;
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }


    /**
     * Sets activeColor from secondaryColor or, for -1, from the text color of the toolbar theme
     * when it resolves. inactiveColor is derived from that theme and activeColor, or equals
     * activeColor when the theme does not resolve. Play, pause, prev, next and the labels get the
     * active color and both mode icons the inactive one.
     */
    private void applyToolbarColors(int secondaryColor) {
        if (secondaryColor == -1) { // Use theme default
            int themeID = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

            if (themeID != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeID));
            }
        } else {
            this.activeColor = secondaryColor;
        }

        this.inactiveColor = this.activeColor;

        int themeID = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

        if (themeID != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, themeID), this.activeColor);
        }

        ImageView icon;

        icon = (ImageView) findViewById(R.id.play);

        if (icon != null) {
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);

        if (icon != null) {
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        text = (TextView) this.findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) this.findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(activeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);

        if (icon != null) {
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);

        if (icon != null) {
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) this.findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(activeColor);
        }
    }


    /**
     * Switches for the context menu sound and share entries; each starts true and this class never
     * changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    /**
     * Keeps the share action in the options menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Keeps share as an always-visible action when enabled. The refresh action is kept only when
     * refreshActionNeeded, and a start requested earlier is carried out now that the item exists;
     * otherwise it is removed and refreshMenuItem set to null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.refreshPending) {
                this.startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    /**
     * Returns true for handled items; anything else also goes to the superclass. Refresh stores
     * the position and starts a new expansion; the repeat choices need a playlist and otherwise
     * fall through.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // While the service has a track, the share text is its now-playing text, unless that
            // is the "no track" text, plus the uri of a remote item. Otherwise the playlist's
            // current item is used, and an empty result falls back to the station name.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null &&
                        this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to,
                            AppUtils.getStationName(this, this.appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio275467.this,
                            audioService.getClass());

                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resID = ((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                MenuItem menuItem = subMenu.findItem(resID);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                int resID;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        resID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resID = R.id.repeat_mode_all;
                        break;
                    default:
                        resID = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(resID);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play hands this playlist to the service and starts it at the current index, or 0 without a
     * playlist. Prev and next go through the service only when it plays this list; otherwise they
     * move the local selection and redraw, or toast with no playlist. The mode buttons cycle:
     * shuffle toggles, and repeat goes OFF to ONE_TRACK to ALL_TRACKS to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    Intent playIntent = new Intent(this.audioService.getPlayAction(),
                            null,
                            this,
                            this.audioService.getClass());

                    playIntent.putExtra(EXTRA_TRACK_INDEX,
                            (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                    startService(playIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks a shared static checker whether a parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();


    /**
     * Class names of possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio275467_activity_title);
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist, reapply the stored modes, sync with the service, redraw and update the
     * icons. LOADED also saves the list, refreshes the seek bar and blinks when paused; EXPANDED
     * stops the busy indicator. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING
     * stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the swap: true when the service has no playlist or plays one
                // matching the old list, in which case the new list is handed to the service.
                final boolean playing = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(
                                        playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio275467_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as the LOADED branch, taken before the expanded list replaces the old
                // one.
                final boolean playing = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(
                                        playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio275467_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The indicator stops even if the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if (!"com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra holds a PlaylistStatus name; valueOf throws for any other
                    // text.
                    PlaylistStatus code = PlaylistStatus.valueOf(status);

                    switch (code) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Updates the seek bar and play controls from the audio service's broadcasts

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service plays this screen's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.STATE");

                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    // The STATE extra holds a PlaybackState name; valueOf throws for a missing or
                    // unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                    switch (state) {
                        // Preparing shows the new title and the pause button and resets the
                        // position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayControls(true);

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the seek bar and clears the title unless it already shows
                        // the "no track" text.
                        case Stopped:
                            resetSeekBar();

                            updatePlayControls(false);

                            stopBlinking();

                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();

                            updatePlayControls(true);

                            stopBlinking();
                            break;
                        // Paused shows the play button and makes the current time blink.
                        case Paused:
                            updatePlayControls(false);

                            startBlinking();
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

                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the "no track" text. With the service stopped and a
                    // real title still shown, the title is cleared instead.
                    String text = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.NOW_PLAYING_TEXT");

                    if (text == null || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                } else if (!"com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED".equals(action)
                        && "com.symelia.pikatperkutut.kututjuara.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.ERROR_MESSAGE");

                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Player service, set when it connects; null before binding and after onDestroy.
     */
    private AudioService audioService;

    /**
     * On connect, takes the service from the binder's reference, refreshes the seek bar and blink
     * state, then reconciles playlists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();

            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A non-empty service list that matches this one replaces it, so both sides share one
            // object. An empty or missing service list receives this one. On a fresh start track 0
            // then plays under the same rule as in refreshAdapter.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else { // Initialize player in case it was stopped
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (initialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;

    /**
     * On connect, queues loading of the cache file and starts a CacheRefreshTask pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();

            cacheBound = true;

            cacheService.queueLoad("Audio275467_cache.dat");
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.outerActivity = Audio275467.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;

            cacheLoader = null;
        }
    };

    /**
     * Playlist shown by this screen; replaced by loads, expansions and the player connection.
     */
    private Playlist playlist;

    private CacheLoader cacheLoader;

    /**
     * serviceStarted keeps onStart from binding again while a bind is outstanding; onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;

    private boolean serviceStarted = false;

    // Play controls

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Replaced by applyToolbarColors during onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private boolean blinkOn = false;

    /**
     * Each tick toggles the current-time label between visible and invisible, so the time flashes
     * while paused; stopBlinking leaves it visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows pause only when playing and the service plays this list, otherwise play, so exactly
     * one of the two found buttons is visible.
     */
    private void updatePlayControls(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();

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
     * Created with the activity, so posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Sets the seek bar to 0 and the current time to "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Looks up the seek bar again and enables it only when the service plays this list. It then
     * sets the maximum to the duration and the progress and labels from the service, showing -1 as
     * "0:00", and starts the one-second progress loop while playing. The listener seeks only for
     * user drags; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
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
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int value,
                                                        boolean byUser) {
                        if (byUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(value);
                            }

                            setCurrentTime(TimeFormatter.format(value));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Re-posts itself every second while playing; once the service stops playing the loop ends
     * until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timeNow = audioService.getPosition();

                    if (timeNow != -1) {
                        seekBar.setProgress(timeNow);

                        setCurrentTime(TimeFormatter.format(timeNow));
                    } else {
                        seekBar.setProgress(timeNow);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Binds the player with a START intent unless bound or already started, binds the cache
     * service, registers the three receivers and refreshes the seek bar. onStop undoes each
     * binding and registration.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent startIntent = new Intent("com.symelia.pikatperkutut.kututjuara.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED");
            filter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED");
            filter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED");
            filter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys here must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo",
                this.showingTrackInfo);

        // The scroll offset is only captured while the dialog is open; otherwise the last stored
        // value is kept.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",
                this.trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                this.trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                this.trackInfoArtist);
        outState.putString("TrackInfoYear",
                this.trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers, drops cached views and stops
     * the busy indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio275467_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }

        if (this.serviceBound) {
            unbindService(this.playerConnection);

            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * Selects the row, then, when the adapter has an item there and the service is bound, hands
     * the playlist over and sends a play intent for that index. Clearing trackTitleView lets
     * updateSeekBar take the title from the service.
     */
    private void playTrack(int listIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(listIndex);
        }

        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio275467.this,
                    audioService.getClass());

            playIntent.putExtra(EXTRA_TRACK_INDEX, listIndex);

            startService(playIntent);

            trackTitleView = null;

            // If the player is not bound yet it is bound with the same intent; otherwise the seek
            // bar is refreshed now.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Last step of the set-as-sound chain. It needs mounted external storage, a playlist and a
     * valid index. Live streams, and ringtones on devices without telephony, are refused with a
     * toast; otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsSound(int listIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;

                if (this.playlist.isValidIndex(listIndex)) {
                    item = this.playlist.getItem(listIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);

                        intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * True when the phone type is not NONE; a missing TelephonyManager also counts as true.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Below API 23 no runtime grant exists for writing settings, so true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }


    /**
     * Player type read from the podcast preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Request codes are the sound types used by checkStoragePermission. A granted result sets the
     * pending row as that sound; the pending request is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SOUND_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SOUND_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SOUND_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingItemIndex = -1;
    }


    /**
     * Return from the write-settings screen: when writing is now allowed and a request is pending,
     * the storage step follows; otherwise the pending request is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    checkStoragePermission(pendingSoundType, pendingItemIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
