/*
 * Runs one audio playlist screen: a RecyclerView of tracks, transport controls and a seek bar,
 * with playback done by a bound AudioService while a bound AudioCacheService tracks downloads and
 * resume offsets. onCreate either builds the playlist straight from resource arrays or, when the
 * playlist can be expanded, asks the playlist manager service to load or expand it;
 * PlaylistManagerReceiver later swaps the result in and hands it to the playback service. onStart
 * binds both services and registers three receivers, and onStop saves the playlist and undoes
 * every binding and registration. Shuffle and repeat modes live in a shared preferences file, and
 * track info flows through a progress dialog, a background loader and showTrackInfo.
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
 * Listens to its own transport buttons and to the PlaylistAdapter's row clicks and row context
 * menus, so every tap on the controls or on a row is routed back into this class.
 */
public class Audio275476 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    // AndromoActivity overridden methods - BEGIN
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275476_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A colorPrimary of -1 means no swatch colour is available, so toolbarColor and the controls'
     * background keep their values; applyToolbarColors still runs, and with an accent of -1 it
     * falls back to the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
        if (colorPrimary != -1) {
            this.toolbarColor = colorPrimary;

            // The controls were inflated in onCreate with NO_ID, so the inflated root keeps the id
            // from its own layout; this lookup finds a LinearLayout only when that root carries
            // music_controls, and the null check covers a root without it.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(colorAccent);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the one static ParentChecker shared by every instance, passing the fixed
        // key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
        // Currently unused
    }

    // AndromoActivity overridden methods - END

    // Activity overridden methods - BEGIN
    @Override
    protected void onRestart() {
        // Only expandable playlists are managed by the playlist manager service, so the reload on
        // restart is limited to them; a plain resource playlist stays as built in onCreate.
        super.onRestart();

        // The manager's status picks the reload: EXPANDED expands the tracks again, SAVED reloads
        // the stored file if it is no older than 86400000 ms (24 × 60 × 60 × 1000, one day). Any
        // other status leaves the current playlist untouched.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio275476_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are inflated and wired before any playlist is built, because refreshAdapter,
        // setTrackTitle and the indicators look views up by id; saved state is read before the
        // load decision, since a showing or pending track-info dialog changes the cache age passed
        // to the manager.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275476_activity_title);

        // The stub is swapped for the controls layout; setInflatedId(NO_ID) keeps the root's own
        // id instead of overriding it, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // playButton and pauseButton are cached in fields that updatePlayPauseButtons also fills
        // lazily; the prev, next, shuffle and repeat buttons are only wired here and looked up
        // again where needed.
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

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
            indicator.setOnClickListener(this);

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        // The recycler must exist in audio_main: it is used without a null check here, and later
        // code calls recyclerView.getAdapter() directly.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 is the unset marker from the instance initializer; the label id is looked up once and
        // then used to build the station name for share text.
        if (appLabelId == -1)
            appLabelId = AppUtils.getAppLabelId(this);

        // Set when a track-info fetch was in progress at save time; together with showingTrackInfo
        // it makes the initial load use a maximum age of 0.
        boolean restoredShouldGetTrackInfo = false;
        if (savedInstanceState != null) {
            // Each key must match the one written in onSaveInstanceState; an absent key reads back
            // as false, null or the given default of 0, which clears the field.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A non-null pending track means the progress dialog was up when state was saved;
            // onPrepareDialog for that dialog reads pendingTrack to start the fetch for it.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoredShouldGetTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // statusText is the text last written to the title line; setTrackTitle puts it back
            // into the view and the field.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            // These three flags are restored so the refresh spinner and the playlist handling
            // continue as before the recreation instead of being recomputed.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start, with no saved bundle, may auto-play the first track; the flag is
        // consumed by refreshAdapter or by the playback connection, whichever first sees both a
        // playlist and a bound service.
        needsInitialLoad = savedInstanceState == null;

        // While the manager is already loading or expanding, no second request is sent and the
        // result arrives through PlaylistManagerReceiver; after a recreation the restored flags
        // are kept, so expandability is recomputed only on a fresh start.
        if (Audio275476_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only show Refresh action if saved playlist is being expanded
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio275476_track_types, R.array.Audio275476_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner on the refresh action is shown only for an expansion in progress, not
            // for a plain load of the saved file.
            if (Audio275476_PlaylistManager.isExpanding(this))
                showRefreshItem();
        } else {
            // Expandable playlists go through the manager service asynchronously; any other
            // playlist is built synchronously from the four resource arrays below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275476_track_types, R.array.Audio275476_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;
                // A showing or pending track-info dialog sets the age to 0; otherwise a saved copy
                // up to one day old (86400000 ms) is accepted.
                if (showingTrackInfo || restoredShouldGetTrackInfo) // give user a chance to see details
                    maxAge = 0;
                else
                    maxAge = 86400000L;

                loadPlaylist(maxAge);
            } else {
                // The same id string is used in expandPlaylist, so a playlist built here and one
                // built for expansion carry the same identity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio275476/playlist_759582_672437_275476";

                // fromResources fills the tracks from the file, title, description and type
                // arrays; source, modes and owner class are set on the returned builder before
                // build, and the modes come from preferences, so the list opens in the last chosen
                // shuffle and repeat state.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio275476_track_files, R.array.Audio275476_track_titles, R.array.Audio275476_track_descriptions, R.array.Audio275476_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Creates the adapter on first call and may start track 0 if the service is
                // already bound.
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner Ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is placed in contentAdLayout; the helper receives the layout even when the
        // lookup returned null.
        AdHelper.showContentAd(this, layout);

        // The rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyToolbarColors to take the active colour from the toolbar theme until
        // onToolbarSwatchReady supplies an accent.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu resource holds every action; share and refresh are then removed
        // according to the flags, so the visible menu depends on shareVisible and
        // needRefreshAction.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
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

        // refreshItem is kept so showRefreshItem and hideRefreshItem can expand or collapse its
        // action view; an expansion requested before the menu existed is remembered in
        // refreshPending and applied here.
        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) // if Refresh button is not yet inflated, show it on inflation
                this.showRefreshItem();
        } else {
            // Cleared so later show and hide calls skip the removed item instead of acting on a
            // stale reference.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the options menu, so the checked sub-items always reflect
        // the modes stored in preferences rather than the last tap.
        Playlist.ShuffleMode shuffleMode;

        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                shuffleMode = getShuffleMode();

                MenuItem menuItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Starts at the off item, so a repeat mode outside the three cases still checks
                // off.
                int id = R.id.repeat_mode_off;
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
                }

                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // success marks items handled here; the superclass is consulted only when it is false.
        boolean success = true;

        switch (item.getItemId()) {
            case R.id.stop:
                // Stop and the other transport requests are sent with startService to the
                // service's own class and its action string, rather than called directly on the
                // bound object.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items are handled only when a playlist exists; otherwise success turns
                // false and the superclass gets the item.
                success = (playlist != null);
                if (success)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;

            case R.id.repeat_mode_single:
                success = (playlist != null);
                if (success)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;

            case R.id.repeat_mode_all:
                success = (playlist != null);
                if (success)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;

            case R.id.refresh:
                // The scroll position and current track are saved before expansion replaces the
                // playlist, so refreshAdapter can scroll back to the same row afterwards.
                savePosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // Share text is chosen in order: the now-playing title unless empty or the
                // no_track placeholder, plus the URI for a remote item; else the description of
                // the selected track; else the station name. For title T of a remote item at U the
                // text is the listening_to string of T, a space, then U.
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += currentItem.uri;
                    }
                } else {
                    // -1 as current index means no track is selected, so there is nothing to
                    // describe.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }

                // Empty text falls back to the listening_to string around the station name taken
                // from appLabelId.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                            AppUtils.getStationName(this, appLabelId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            default:
                success = false;
        }

        return (success || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Row context items carry the track position as item id and the action as group id, as
        // built in onItemContextMenu; an item id of -1 is not from a row and goes to the
        // superclass.
        int position = item.getItemId();
        boolean handled;

        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    // Setting a sound needs write access to system settings first (checked on API
                    // 23 and later) and storage permission second; without the first, type and
                    // position are parked in pendingType and pendingPosition while the settings
                    // screen is requested.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setAsTypeWithPermission(MENU_GROUP_RINGTONE, position);
                        else
                            requestWriteSettingsThenSave(MENU_GROUP_RINGTONE, position);
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setAsTypeWithPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
                        else
                            requestWriteSettingsThenSave(MENU_GROUP_NOTIFICATION_SOUND, position);
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setAsTypeWithPermission(MENU_GROUP_ALARM_SOUND, position);
                        else
                            requestWriteSettingsThenSave(MENU_GROUP_ALARM_SOUND, position);
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        // The share intent is built only when the row's item exists; a missing
                        // item or playlist shows a toast instead and nothing is sent.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getStationName(this, appLabelId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    // Only the track is recorded and the progress dialog shown; the fetch itself
                    // starts in onPrepareDialog, which reads pendingTrack.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only cacheable items that are not live streams can be downloaded; live
                        // streams have no file to store.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                // Without a bound cache service the request goes by intent with
                                // the URI and the autoplay flag, so a download can start before
                                // binding completes.
                                Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback as
                    // there is for downloads.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case MENU_GROUP_PLAY:
                    // Play and resume both start the row's track through playTrackAt; resuming
                    // from a stored offset is left to the service.
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_RESUME:
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the row is the service's current track in a
                    // playlist that matches this one; for any other row they do nothing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case MENU_GROUP_REWIND:
                    // Both the playback and the cache service matter here: the playing track is
                    // rewound in the player and in the cache's stored offset, another track only
                    // in the cache.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;

                        // For the playing track the player seeks to 0 and its cached resume offset
                        // is reset; for another track only the cached offset is reset, which needs
                        // the cache service. The list is redrawn only when something changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setOffset(playlist.getUri(position), 0);

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setOffset(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        // notifyDataSetChanged redraws every row so the reset offset shows.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case MENU_GROUP_DELETE:
                    // Deletion goes to the bound cache service when available, otherwise a DELETE
                    // intent starts the cache service with the item's URI.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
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

                // Unknown groups return the superclass result at once and never reach handled =
                // true.
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called each time a managed dialog is about to show, so the info view is refilled from
        // the trackInfo fields and the progress dialog starts its fetch on every showing.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The trackInfo fields come from showTrackInfo or from the restored bundle;
                // trackInfoView exists once onCreateDialog has inflated it.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text;
                    View heading, line;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title shows the track_has_no_title placeholder
                        // instead of a blank line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            text.setText(trackInfoTitle);
                        else
                            text.setText(getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream status and description each have a heading, a
                    // divider line and a text; all three are shown for non-empty text and set to
                    // GONE otherwise, so an empty section takes no space.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after layout has measured the
                            // description; the offset comes from onSaveInstanceState or is 0 after
                            // showTrackInfo.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The pending track is copied to a local final so the callbacks and the fallback
                // runnable keep this track even if the field is cleared meanwhile.
                final AudioItem track = this.pendingTrack;
                if (track != null) {
                    // For a live stream the page at the stream URI is fetched as HTML, unless that
                    // URI equals lastBadUrl, in which case the info dialog opens straight away
                    // with empty metadata.
                    if (track.type.isLiveStream()) {
                        if (isNewBadUrl(track.uri)) {
                            this.pendingTrack = track;
                            HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio275476_TrackLoadCallback(this, track));
                            trackInfoTask = htmlTask;
                            htmlTask.execute(track.uri);
                        } else {
                            showTrackInfo(track, ShoutcastMetadata.empty());
                        }
                    } else {
                        this.pendingTrack = track;

                        TrackInfoListener metadataListener = new Audio275476_TrackInfoCallback(this, track);

                        // Asset tracks are read through an AssetFileDescriptor; the metadata
                        // listener is shared by both branches and reports back for this track.
                        if (track.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                            trackInfoTask = assetInfoTask;

                            try {
                                String filePath = track.uri;
                                // The playlist folder prefixes the asset path: folder "audio" and
                                // uri "a.mp3" open "audio/a.mp3"; a null or empty folder leaves
                                // the uri as is.
                                String folder = (playlist != null) ? playlist.folder : null;

                                if ((folder != null) && !"".equals(folder))
                                    filePath = folder + "/" + filePath;

                                AssetFileDescriptor afd = getAssets().openFd(filePath);

                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the task and pending track are
                                // cleared and a fallback runnable is posted, so the dialog is not
                                // left waiting on a task that never ran.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Audio275476_TrackInfoFallbackRunnable(this, track));
                                }
                            }
                        } else {
                            // Any other track has its metadata fetched from the URI; trackInfoTask
                            // keeps the task so cancelling the dialog or destroying the activity
                            // can stop it.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                            trackInfoTask = metadataTask;

                            metadataTask.execute(track.uri);
                        }
                    }
                } else {
                    // With no pending track the progress dialog is removed on a later pass of the
                    // message loop, not while it is still being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is created once per id and reused by the activity until removeDialog drops
        // it.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reported as open in saved state and the next onCreate uses the
                                // one-day age again.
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task, clears the pending track so it is not
                        // saved, and removes the dialog so the next request builds a fresh one;
                        // with no task running the cancel only closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onStart() {
        // Services and receivers are set up here and torn down in onStop, matching the visible
        // lifetime of the screen.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while one is pending; playTrackAt can also start a
        // bind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound without a pending flag; cacheConnection sets cacheBound once
        // connected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if its field is null; onStop unregisters
        // and nulls all three, so a start after a stop registers fresh ones.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Before the service is bound this finds no service and disables the seek bar.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first visible row, player state and current track in the activity's private
        // preferences.
        savePosition();

        // Cleared so the flag only holds between onRetainCustomNonConfigurationInstance and the
        // next pause.
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write the same file.
        if (playlistExpandable && !Audio275476_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling the cache sync task makes its per-item loop stop early, since the loop checks
        // isCancelled on each pass.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing trackTitleView makes the next updateSeekBar re-read the now-playing text into a
        // freshly looked-up view.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears refreshPending, so a half-finished expansion
        // does not leave it running.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A track-info task still running is cancelled so it does not report to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(bundle);

        // Written only when non-null; an absent key reads back as null.
        if (pendingTrack != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrack);

        bundle.putString("LastBad7Html", lastBadUrl);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the info dialog shows;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen, the decision rests on canWriteSettings rather
        // than resultCode; the parked request continues only when both pending values are set.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingPosition != -1))
                    setAsTypeWithPermission(pendingType, pendingPosition);
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the menu group passed by setAsTypeWithPermission, so it tells which
        // sound type to set; grantResults can be empty when the request is interrupted, hence the
        // length check.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPosition, RINGTONE_TYPE_RINGTONE);
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPosition, RINGTONE_TYPE_NOTIFICATION_SOUND);
                break;

            case MENU_GROUP_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPosition, RINGTONE_TYPE_ALARM_SOUND);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending values are cleared after every result, granted or not, including codes handled
        // by the superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress until onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    // Activity overridden methods - END

    // OnClickListener methods - BEGIN
    @Override
    public void onClick(View view) {
        // A null view is ignored; the view id picks the action.
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and starts it at the playlist's selected
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the list's selection moves and the rows redraw, with no playback
                // started.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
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
    // OnClickListener methods - END

    // PlaylistAdapter.OnItemClickListener methods - BEGIN
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to data, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    // PlaylistAdapter.OnItemClickListener methods - END

    // PlaylistAdapter.OnItemContextMenuListener methods - BEGIN
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Items are added only for a valid row; each uses the action as group id and the row
        // position as item id, which onContextItemSelected decodes.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Track info is offered only when the row's item exists; the sound and share
                // entries depend on the flags alone.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with a phone, per hasPhone.
            if (ringtoneEnabled && hasPhone())
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }
    // PlaylistAdapter.OnItemContextMenuListener methods - END

    // Service connection
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance, so later calls go straight
            // to the object instead of through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            updateSeekBar();

            // A service that is already paused makes the current time blink straight away.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // A non-empty service playlist that matches this one replaces the activity's, so
            // adapter and service share one object; a missing or empty service playlist is
            // replaced by this one; a non-matching one keeps playing untouched. Autoplay is turned
            // off in the first two cases.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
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

                // On first load, start the first track
                if (needsInitialLoad) {
                    // On a fresh start track 0 plays when the service is stopped, or paused on a
                    // different playlist; the flag is then cleared so a reconnect never auto-plays
                    // again.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }

                    needsInitialLoad = false;
                }
            }

            // Indicators are redrawn after binding because the modes may also be read from the
            // service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is reached through the same binder type as the playback service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // Queues loading of this screen's cache index file, then a CacheSyncTask reconciles
            // the cache entries with the playlist in the background.
            cacheService.queueLoad("Audio275476_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio275476.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            cacheSession = null;
        }
    };

    // Get a human-readable description of the track
    private String describeTrack(AudioItem item) {
        // With title T, artist A and year Y the text is "T (A, Y)"; with only an album it is "T
        // (album)"; a remote item adds a space and its URI. An empty title falls back to the URI
        // alone, and the result is always wrapped in the listening_to string.
        String description = "";

        if (item != null) {
            description = item.title;

            if ((description == null) || (description.length() == 0)) {
                if ((item.uri != null) && (item.uri.length() > 0))
                    description = item.uri;
                else
                    description = "";
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, with comma separators between those present.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";

                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum)
                            description += ", " + album;

                        if (hasYear)
                            description += ", " + year;
                    } else if (hasAlbum) {
                        description += album;

                        if (hasYear)
                            description += ", " + year;
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                // Only remote items get their URI appended; local assets and files do not.
                if (item.isRemote()) {
                    if (description.length() > 0)
                        description += " ";

                    description += item.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);

        return description;
    }

    private boolean hasPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone; only an explicit PHONE_TYPE_NONE
        // disables ringtone options.
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isNewBadUrl(String url) {
        // True for any non-null URL other than the last bad one, so a null URL never counts as
        // new.
        return ((url != null) && !url.equals(lastBadUrl));
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares playlists only: true whenever the service holds a playlist matching this one,
        // whether it is playing, paused or stopped.
        boolean isCurrentPlaylist = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist))
                isCurrentPlaylist = true;
        }

        return isCurrentPlaylist;
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so true is returned.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    private void requestWriteSettingsThenSave(int type, int position) {
        // The request is parked so onActivityResult can resume it after the settings screen;
        // declining or cancelling clears it.
        pendingType = type;
        pendingPosition = position;

        // Ask for WRITE_SETTINGS
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens the system screen for this package's write-settings access,
                        // returning with REQUEST_CODE_WRITE_SETTINGS; the negative button clears
                        // the parked request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.symelia.pikatperkutut.kututjuara"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        } else {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    private void setAsTypeWithPermission(int type, int position) {
        // The request is recorded first so either permission path can resume it; when storage
        // permission is already held it is dispatched at once and the parked values cleared.
        boolean granted = true;

        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            granted = false;

            // When the system advises an explanation, a confirm dialog asks first; otherwise
            // permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, which
                                        // onRequestPermissionsResult maps back to a sound type.
                                        ActivityCompat.requestPermissions(Audio275476.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // The pending values stay set here so onRequestPermissionsResult can use
                // pendingPosition.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }

        // A sound-type mapping only runs for the three sound groups; any other type just clears
        // the pending values.
        if (granted) {
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setAsRingtone(position, RINGTONE_TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    setAsRingtone(position, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    setAsRingtone(position, RINGTONE_TYPE_ALARM_SOUND);
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons, so each caller tells them apart by the
        // which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void hideRefreshItem() {
        // Collapsing the action view stops the spinner; refreshPending is cleared so a later menu
        // creation does not expand it again.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        refreshPending = false;
    }

    private void loadPlaylist(long maxAge) {
        // The manager reads the stored JSON file and receives maxAge in milliseconds; its answer
        // comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter starting an
        // expansion.
        Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.action.LOAD",
                null, this, Audio275476_PlaylistManager.class);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275476_playlist.json");
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        // The playlist travels to the manager through its static current-playlist field, not the
        // intent, so it is set before the service is started.
        Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.action.SAVE",
                null, this, Audio275476_PlaylistManager.class);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275476_playlist.json");
        Audio275476_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat mode is applied to the service, the local playlist, the indicator and the shared
        // preferences; commit writes synchronously so getRepeatMode reads the new value at once.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // The shared "AudioActivity" preferences file holds both modes, separate from the
        // activity-private preferences used for scroll position.
        SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local playlist is reshuffled each time SHUFFLE is chosen, even if already shuffled.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service playlist is reshuffled only when hasSameOrder reports a different order
            // from the local one, so a playlist shared with the service is not shuffled a second
            // time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSelectedPlaylist;
                if (playlist != null)
                    isSelectedPlaylist = servicePlaylist.hasSameOrder(playlist);
                else
                    isSelectedPlaylist = false;

                if (!isSelectedPlaylist)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getString falls back to OFF's name, so valueOf gets a name whenever preferences exist,
        // and it throws on text that is no RepeatMode name; the playlist, service and OFF
        // fallbacks are reached only when getSharedPreferences returns null.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode with SEQUENTIAL as default; valueOf throws on an unknown
        // stored name, and the fallbacks run only when the preferences object is null.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void showToast(String message) {
        // One Toast is reused, so quick successive messages replace its text instead of queueing
        // separate toasts.
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Exactly one of play and pause is showPause. Pause shows only when asked for and the
        // service holds this playlist.
        boolean inUse = showPause && isPlayingCurrentPlaylist();

        // Both buttons are looked up lazily, because this can run before onCreate's lookups or
        // after views change; for showPause true with the service on another playlist, play stays
        // visible.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (inUse)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (inUse)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void expandPlaylist() {
        // Sent with the application context so the request does not hold this activity.
        Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio275476_PlaylistManager.class);

        // The target playlist is built with the same id, source, modes and owner as in onCreate
        // but no track arrays; the manager fills it from the resource ids below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio275476/playlist_759582_672437_275476";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio275476_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource array ids tell the manager where the files, titles, descriptions and
        // types are.
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275476_track_files);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275476_track_titles);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275476_track_descriptions);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275476_track_types);

        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME", "Audio275476_playlist.json");
        // The manager saves the expanded playlist to the same JSON file, which is why the EXPANDED
        // branch of PlaylistManagerReceiver does not save again.
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // hideRefreshItem.
        showRefreshItem();
    }

    private void showRefreshItem() {
        // When the menu does not exist yet, only refreshPending records the request.
        if (refreshItem != null) // if refreshItem is already inflated
            MenuItemCompat.expandActionView(refreshItem);

        // refreshPending is true only when there was no item to expand; onCreateOptionsMenu checks
        // it and it is saved across recreation.
        refreshPending = (refreshItem == null);
    }

    /**
     * Package-private hooks that reset track-info state from outside this class.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        pendingTrack = null;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // The task and pending track are cleared first, so a later save does not restart a
        // finished fetch.
        trackInfoTask = null;
        pendingTrack = null;

        // Null metadata posts the error runnable; otherwise the dialog work is posted to the
        // handler, created on the thread that built this activity.
        if ((handler != null) && (metadata == null)) {
            handler.post(new Audio275476_TrackInfoErrorRunnable(this));
        } else if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compared by identity with ShoutcastMetadata.empty(), the value a page that
                    // failed before passes.
                    if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is added under the track title after two line
                        // separators: "T", separator, separator, "song".
                        String n = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + n + n + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines: online or offline, current and total listeners, peak,
                        // maximum, bitrate. Any non-zero status value counts as online.
                        trackInfoShoutcast = ((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + n +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + n +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + n +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + n +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are blanked so those sections hide; only the playlist
                    // description is kept.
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

    private void refreshAdapter() {
        // The adapter is created on first call and afterwards only given the new playlist, so
        // scroll state and view holders are reused.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio275476));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // getPreferences reads the activity-private file where savePosition stored listIndex,
            // defaulting to the top row.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // On a fresh start this auto-plays track 0 when the service is stopped, or paused on a
            // different playlist, then clears needsInitialLoad so later refreshes never auto-play.
            if (needsInitialLoad && (playlist != null) && (audioService != null)) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                // On first load, auto-play first track if needed
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }

                needsInitialLoad = false;
            }
        }
    }

    // Hand the new playlist to the service, keeping the service's current track selected in the new version of the same playlist
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; with no old service playlist
        // the new one is handed over directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();

                // When the service is not on the activity's playlist object, the new playlist is
                // adopted only if it matches the service's; otherwise the method returns and the
                // service keeps its playlist.
                if (!oldPlaylist.isSame(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist))
                        return;

                    // The old index is reused when the old playlist's current item is the one
                    // playing; otherwise the playing item is searched in the new list, first as an
                    // item, then by URI. For a playing item at index 3 in the old list and 5 in
                    // the new, index 5 is selected.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The new playlist carries the service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }

            // startIndex is reset to 0 here as in every other place where the service gets a
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePosition() {
        // Without a layout manager nothing is saved at all, not even the current track.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as row 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The current index is stored as -1 when no track is selected.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private void applyToolbarColors(int colorAccent) {
        // -1 means no accent: the active colour comes from the toolbar theme's text colour, or
        // keeps its previous value when the theme attribute does not resolve.
        if (colorAccent == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
        } else {
            activeColor = colorAccent;
        }

        // Inactive starts equal to active and is dimmed only when the toolbar theme resolves.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbarTheme), activeColor);

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null)
            trackTitleTextView.setTextColor(activeColor);

        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null)
            timeCurrentTextView.setTextColor(activeColor);

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null)
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null)
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active for their on states.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null)
            timeTotalTextView.setTextColor(activeColor);
    }

    private void playTrackAt(int trackIndex) {
        // The selection moves even when playback cannot start, so the list highlights the chosen
        // row.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Playback starts only when the adapter has an item at that index and the service object
        // exists.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar write the new now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind;
            // onServiceConnected then updates the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Looked up on each call, so it works whether or not onCreate found the indicator.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE changes only the colour and keeps whatever drawable is set.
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

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // A null mode would throw in this switch; getRepeatMode never returns null.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Only ONE_TRACK uses the single-repeat icon; OFF and ALL_TRACKS share the plain
                // icon and differ by colour.
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up on each call; onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist; otherwise it is
            // disabled and left as is.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same units as getPosition.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // While playing, progressUpdater is posted after 1000 ms and reposts itself,
                    // so the bar advances once a second.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call; user drags seek the service only when it
                // holds this playlist, while the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play/pause pair follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTime(String time) {
        // The view is found once and cached, unlike the seek bar.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // statusText is kept for saved state and for comparison with the no_track placeholder in
        // AudioServiceReceiver.
        this.statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setAsRingtone(int itemIndex, int type) {
        // External storage must be mounted; otherwise a toast names the sound type and nothing is
        // started.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex))
                    audioItem = playlist.getItem(itemIndex);
                else
                    audioItem = null;

                if (audioItem != null) {
                    // Live streams cannot be set as a sound, and a ringtone needs a phone;
                    // notification and alarm sounds do not.
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && (type == RINGTONE_TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder for asset
                        // paths, and the RINGTONE_TYPE value.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int type) {
        String typeName;

        // Only the three RINGTONE_TYPE constants are accepted.
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                typeName = getString(R.string.notification_sound);
                break;

            case RINGTONE_TYPE_ALARM_SOUND:
                typeName = getString(R.string.alarm_sound);
                break;

            // Any other value throws IllegalArgumentException; the callers here pass only the
            // three constants.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event": "Audio" lower-cased to "audio", then "_event" appended.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Group ids for row context items; 1, 2 and 3 also serve as permission request codes, so they
     * must not clash with other request codes.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * Group ids 11 to 19 are handled in onContextItemSelected but not added by onItemContextMenu.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;

    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;

    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Package-private dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Sound types handed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    /**
     * The alarm group is 3 but its sound type is 4; setAsTypeWithPermission and
     * onRequestPermissionsResult do the mapping.
     */
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Kept apart from the group ids 1 to 3 used as permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Reconciles cache entries with the playlist in the background: it clears availability for
     * cached files that are gone, queues auto-downloads, and resets stale playing states, then
     * redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute; doInBackground reads it without a null check and reads the
         * activity's fields from the background thread.
         */
        Audio275476 activity = null;

        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever a cache entry is modified; it decides whether onPostExecute redraws.
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once, before the loop.
                boolean checkCachedFiles = CacheSettings.isCleanupEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                String url;

                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item stands in for the
                    // current one, so no row counts as playing.
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    CacheItem cacheItem;

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            boolean exists;

                            url = audioItem.uri;
                            // Compared against the service's current item to know which row is
                            // playing.
                            boolean itemIsPlaying = audioItem.isSameAs(currentItem);

                            // Only URLs already known to the cache are checked; other items are
                            // left alone.
                            if (activity.cacheService.contains(url)) {
                                cacheItem = activity.cacheService.getItem(url);

                                // Check whether local file exists
                                if (cacheItem.available) {
                                    exists = false;

                                    // An entry loses its available flag only when cleanup checking
                                    // is on and its file is missing.
                                    if (checkCachedFiles && (activity.cacheService != null) && (url != null) && (url.length() > 0)) {
                                        File file = new File(activity.cacheService.getFilePath(url));
                                        exists = file.exists();
                                    }

                                    if (checkCachedFiles && !exists) {
                                        activity.cacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }

                                // The state read here is the one before any update in this pass.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, QUEUED cacheable non-live items start
                                // downloading without autoplay; a PLAYING or STREAMING entry that
                                // is not the current item is reset to STOPPED.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.download(audioItem.uri, false, false);
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isPlaylist || !itemIsPlaying)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's entry is set to STREAMING, PLAYING or PAUSED from
                            // the service's state; a stopped service leaves it unchanged.
                            if (isPlaylist && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file availability is checked; no states are changed.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Check whether local file exists
                                if (cacheItem.available) {
                                    boolean exists = false;

                                    if (checkCachedFiles && (activity.cacheService != null) && (url != null) && (url.length() > 0)) {
                                        File file = new File(activity.cacheService.getFilePath(url));
                                        exists = file.exists();
                                    }

                                    if (checkCachedFiles && !exists) {
                                        activity.cacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The changed flag is returned boxed as a Boolean.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Unboxes the flag computed in doInBackground.
            Boolean changed = (Boolean) result;

            // The list is redrawn only when some cache entry changed and the recycler exists.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playback broadcasts into UI updates, but only while the service's playlist matches
     * this one, so playback started from another screen does not drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.STATE");
                    intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is absent or not a PlaybackState name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                    switch (playbackState) {
                        // Preparing shows the new title, switches to pause, stops any blinking and
                        // resets the bar and time to 0.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                            break;

                        // Playing reloads the seek bar, which restarts the progress updater, and
                        // stops the blink.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused switches back to play and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;

                        // Stopped resets bar and time, shows play and stops the blink; the seek
                        // bar is looked up again since onStop may have nulled it.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared unless it already shows the no_track
                            // placeholder, so that placeholder survives a stop.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                    }

                    // Every state change redraws the rows so each shows its playing, paused or
                    // stopped state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing position extra reads as 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track placeholder.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        // Non-empty text arriving while stopped is blanked when the title shows
                        // anything other than the placeholder; with statusText null it is kept.
                        if ((audioService != null) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }

                    setTrackTitle(text);
                } else if ("com.symelia.pikatperkutut.kututjuara.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.ERROR_MESSAGE");
                    // The error message replaces the title line; without one nothing changes.
                    if (error != null)
                        setTrackTitle(error);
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

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's and goes to the service, a missing saved copy triggers an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's
                // playlist with the old one; a service with no playlist also needs the update.
                boolean needsUpdate = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));

                // Modes come from preferences, not from the stored file, so a reload keeps the
                // user's latest choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio275476_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new playlist with its current track kept where it
                    // matches; refreshAdapter then shows it.
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved right away with the applied modes.
                    savePlaylist();

                    // Hands the playlist over again and resets startIndex when the service had
                    // none or was on the old version.
                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the tracks are expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same update order as the loaded branch, but no save, because the expansion
                // request asked the manager to save.
                boolean needsUpdate = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio275476_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not an expanded playlist was available.
                hideRefreshItem();
            } else if ("com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws on a status name it does not know; only ERROR_EXPANDING has
                    // an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    private static boolean defaultEnabled = true;
    /**
     * One static checker shared by all instances of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onServiceConnected and cleared only in onDestroy; most methods null-check it.
     */
    private AudioService audioService;
    private CacheLoader cacheSession;
    private AudioCacheService cacheService;

    /**
     * Set on connection and cleared in onStop or on disconnect.
     */
    private boolean cacheBound;

    // User interface
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ticks while playback is paused; each tick flips the current-time view.
     */
    private BlinkTimer blinkTimer;
    /**
     * Advances the seek bar once a second while playing.
     */
    private Runnable progressUpdater;

    /**
     * The three receivers are non-null exactly while registered, between onStart and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Non-null from the cache connection until onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means no sound-setting request is parked; both are set together and cleared together.
     */
    private int pendingType;
    private int pendingPosition;

    /**
     * Created on first use by showToast and reused.
     */
    private Toast statusToast;

    private int toolbarColor;
    private int activeColor;

    private int inactiveColor;

    /**
     * True from the start of a bind until onStop; blocks a second bind in onStart.
     */
    private boolean serviceBinding;

    /**
     * Last title text; saved in the bundle and compared with the no_track placeholder.
     */
    private String statusText;

    // Booleans
    private boolean serviceBound;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;

    /**
     * True while the info dialog is open; set in showTrackInfo and cleared by its OK or cancel.
     */
    boolean showingTrackInfo;

    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; non-null while the progress dialog waits.
     */
    AudioItem pendingTrack;
    /**
     * volatile, so a write from any thread is seen by the next read.
     */
    volatile String lastBadUrl;

    private PlayerType playerType;
    /**
     * Decides whether the playlist goes through the manager service and whether it is saved on
     * stop.
     */
    private boolean playlistExpandable;

    private boolean blinkVisible;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * True only on a fresh start until the first auto-play check.
     */
    private boolean needsInitialLoad;
    /**
     * Remembers a spinner request made before the menu was created.
     */
    private boolean refreshPending;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation;

    /**
     * -1 until looked up in onCreate.
     */
    int appLabelId;

    // HTTP tasks
    TrackInfoLoader trackInfoTask;

    // Menus
    private MenuItem refreshItem;

    /**
     * Whether the options menu keeps the refresh action; only expandable playlists need it.
     */
    private boolean needRefreshAction;

    // Handlers
    private final Handler handler;

    {
        // The initializer runs at construction, before onCreate, so every field below holds these
        // values before any callback.
        this.blinkVisible = false;

        // Replaced by the stored player type in onStart.
        this.playerType = PlayerType.STREAM;

        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareVisible = true;

        // A Handler built without a looper uses the constructing thread's looper, so posted
        // runnables run on that thread.
        handler = new Handler();

        // -1 marks the rotation as not read yet.
        lastRotation = -1;

        statusToast = null;

        // -1 tells onCreate to look up the label id.
        appLabelId = -1;

        // Both -1, so no sound request is parked at start.
        pendingType = -1;
        pendingPosition = -1;

        activeColor = -536870913;
        inactiveColor = -536870913;

        serviceBound = false;
        serviceBinding = false;

        // Runnables
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each tick shows or hides the current time and flips blinkVisible, so the time
                // blinks at the timer's rate; without the view nothing changes.
                if (currentTimeView != null) {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);

                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Reads the service position into the bar and time label, then reposts itself after 1000
        // ms while the service plays; once playback stops the chain ends.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();

                        // A position of -1 means none is known, so the label shows "0:00".
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }

                        // The repost happens only while playing, so updateSeekBar must post it
                        // again when playback resumes.
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }
}
