/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a stored playlist, EXPAND
 * rebuilds the current one with tracks from string-array resources, and SAVE writes it to a file.
 * Each outcome is reported by a broadcast with filename, playlist id or status extras. Every step
 * goes through setStatus, which keeps the status in a volatile field and in SharedPreferences, so
 * other components can query it through the static helpers without binding. The result is kept in
 * the static currentPlaylist, which EXPAND and SAVE read, so a playlist must be loaded or set
 * before either is sent. CANCEL is handled in onStartCommand on the main thread and marks the
 * loader and expander, which the worker checks after each step.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275472_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_FILENAME = "com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Playlist last loaded or expanded; it is static, so it outlives each service instance and is
     * shared with callers through the accessors below.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by CANCEL on the main thread and read by the worker, hence volatile; nothing in this
     * class resets it, so later requests to the same instance also see it set.
     */
    private volatile boolean cancelled;
    /**
     * The builder and loader of the request in progress, replaced per request and kept so that
     * CANCEL and onDestroy can reach them from the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Last status set; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus (mode 0 is MODE_PRIVATE); missing preferences or key
     * give UNKNOWN, and a stored string that is no constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_FILENAME, 0);
        return (sharedPreferences == null || !sharedPreferences.contains(PREFS_KEY_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy both here and in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    public Audio275472_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio275472_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when status is not SAVING, so a write in progress is
        // left to finish; the expander is cancelled in either case.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null)) {
            if (this.playlistLoader.isRunning() || this.playlistLoader.isPending()) {
                this.playlistLoader.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
        // request still running in onHandleIntent; the CANCEL intent is still passed to super and
        // queued, where onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null && (action = intent.getAction()) != null) {
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is 86400000 ms, that is 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // A null or empty filename ends with ERROR_LOADING and an error broadcast, which
                // omits the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns and wins over any result;
                    // the expander tested here may be left from an earlier EXPAND on this
                    // instance.
                    if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    } else if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast so that receivers can read
                        // it through getCurrentPlaylist; status stays FRESH from loadPlaylist.
                        setCurrentPlaylist(playlist);
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot, so a later setCurrentPlaylist does not change the playlist
                // being expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    // An absent id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four ids must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final boolean cancelledBefore = this.cancelled;
                    if (cancelledBefore) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the id and name, gets the other metadata
                            // copied from the old playlist, and is handed the four arrays in the
                            // same order to addTracks.
                            this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder playlistBuilder = this.playlistExpander;
                                playlistBuilder.creator = playlist.creator;
                                playlistBuilder.info = playlist.info;
                                playlistBuilder.annotation = playlist.annotation;
                                playlistBuilder.image = playlist.image;
                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Three outcomes: cancelled through the builder gives CANCELLED_EXPANDING, a
                    // built playlist gives EXPANDED, anything else gives ERROR_EXPANDING.
                    if (cancelledBefore) {
                        // A request cancelled before it started has reported its outcome above.
                    } else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        if (saveAfterExpanding && expandedPlaylist != null) {
                            // The save follows the EXPANDED broadcast, so status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither filename nor
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or filename gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before open, so the time spent opening adds nothing to the
                // computed age.
                long now = System.currentTimeMillis();
                this.playlistLoader.open(this, filename);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
                    return null;
                }
                // Age of the stored file; a negative age or one above the limit counts as stale
                long age = now - this.playlistLoader.timestamp;
                // A maxAge of zero or less turns the age check off. With maxAge 86400000 and a
                // file stamped 90000000 ms ago, age exceeds the limit, status becomes STALE and
                // null is returned.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = this.playlistLoader.read(this);
                    // FRESH is set only after read returns; if read throws, the IOException
                    // handler sets ERROR_LOADING instead.
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds the writer, so CANCEL marks this write; onDestroy leaves it
        // alone while status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set before the preference; commit writes synchronously, so the stored status is
     * current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts use a fixed action with no public constant and always carry the current
     * status; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.symelia.pikatperkutut.kututjuara.Audio275472.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
}
