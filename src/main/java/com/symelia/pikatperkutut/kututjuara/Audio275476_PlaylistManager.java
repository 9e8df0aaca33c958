/*
 * Runs queued playlist requests on a background worker: load a playlist file, expand the current
 * playlist from string-array resources, save it, or cancel. Results go out as broadcasts. Load
 * reads through Playlist.PlaylistLoader, rejects files older than a maximum age, and stores the
 * result in the static current playlist. Expand copies that playlist's metadata into a
 * Playlist.PlaylistBuilder, adds tracks from four resource arrays, replaces the current playlist
 * and can then save it. Every status change is also written to private SharedPreferences, so the
 * static helpers can report progress without a service instance. Cancel requests are handled in
 * onStartCommand on the main thread while onHandleIntent runs on the worker, which is why the flag
 * and the loader and builder references are volatile.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves or expands playlist
 */
public class Audio275476_PlaylistManager extends IntentService {

    /**
     * Broadcast actions sent to receivers. The error broadcast always carries EXTRA_STATUS with
     * the status name, and carries the file name and playlist id only when they are known.
     */
    public static final String BROADCAST_ERROR = "com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extras shared by requests and broadcasts: EXTRA_FILENAME is both the file to load or save
     * and the file named in results, and EXTRA_PLAYLIST_ID names the expanded playlist.
     */
    public static final String EXTRA_STATUS = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Request actions matched in onHandleIntent. ACTION_CANCEL takes effect in onStartCommand
     * before the request is queued.
     */
    private static final String ACTION_LOAD = "com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager.action.CANCEL";
    /**
     * Resource ids of the four string arrays used by expand. They are read with a default of 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum file age for load. When the extra is absent, one day is used. Zero or a negative
     * value turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Equals 86,400,000. The product is computed in int arithmetic but stays below
     * Integer.MAX_VALUE, so it does not overflow.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * The status is stored in this preferences file under PREFS_STATUS_VALUE as the enum
     * constant's name.
     */
    public static final String PREFS_NAME = "com.symelia.pikatperkutut.kututjuara.Audio275476.PlaylistManager";
    public static final String PREFS_STATUS_VALUE = "STATUS";
    /**
     * Static, so the loaded or expanded playlist outlives each service instance and is shared
     * through getCurrentPlaylist and setCurrentPlaylist. It is assigned on the worker thread.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a cancel request in onStartCommand and never cleared in this class, so every
     * later request handled by the same instance sees it as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the persisted status. broadcastError and onDestroy read it instead of the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The most recent loader, replaced by each load and save. It is kept so that cancel and
     * onDestroy can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio275476_PlaylistManager() {
        super("Audio275476_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the file's playlist only when opening succeeds and the file is within the age limit.
     * Otherwise it returns null, and the status says why: STALE, NOT_FOUND or ERROR_LOADING. If
     * the loader ends cancelled or failed inside open, the status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();
        if (null != fileStore) {
            try {
                // The time is taken before opening, so time spent opening does not count toward
                // the age.
                long now = System.currentTimeMillis();
                fileStore.open(this, fileName);
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    long age = now - fileStore.timestamp;
                    // Example: with a limit of 86,400,000 and a timestamp two days old, age is
                    // 172,800,000 and the file is STALE. A timestamp in the future gives a
                    // negative age, which is also treated as stale.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, or UNKNOWN if none was ever written. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains(PREFS_STATUS_VALUE)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS_VALUE, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error
     * broadcast. Otherwise it writes the file and moves SAVING to SAVED, then broadcasts the file
     * name. Only IOException is caught.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (null == playlist || null == fileName || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileStore with the writer lets onDestroy see it. onDestroy leaves it alone
            // while the status is SAVING.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (null != fileStore) {
                try {
                    fileStore.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(intent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Updates the field first, then persists the value. commit writes synchronously, so getStatus
     * calls from other components see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(PREFS_STATUS_VALUE, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the status before calling this to report the right
     * outcome.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio275476_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio275476_PlaylistManager.EXTRA_STATUS, status.name());
        if (null != fileName) {
            intent.putExtra(Audio275476_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            intent.putExtra(Audio275476_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, so they reflect the last write, which may come from
     * an earlier service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, which
        // leaves an unfinished write alone.
        if (PlaylistStatus.SAVING != status
                && null != fileStore && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * <ul>
     * <li>Load:
     *
     * <ol>
     * <li>reads disk file asynchronously (broadcasts PLAYLIST_LOADED if
     * successful or PLAYLIST_NOT_LOADED if not)</li>
     * <li>checks time stamp and, if newer than max age, sets status to FRESH
     * (and broadcasts PLAYLIST_LOADED), or sets status to STALE (and broadcasts
     * PLAYLIST_NOT_LOADED)</li>
     * </ol>
     *
     * <li>Expand:
     *
     * <ol>
     * <li>expands from resources asynchronously (broadcasts
     * PLAYLIST_EXPANDED)</li>
     * <li>saves to disk if requested</li>
     * </ol>
     *
     * </ul>
     *
     * @param intent - contains extras, such as filename and resource ids
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, files older than one day are rejected.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                // A missing or empty file name fails at once with ERROR_LOADING without touching
                // the loader.
                if (null != fileName && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // A cancel from the flag, from the loader or from a builder left by an earlier
                    // expand in this instance turns the load into CANCELLED_LOADING, even if a
                    // playlist was read.
                    if (!cancelRequested && ((null == fileStore || !fileStore.isCancelled()) && (null == expander || !expander.isCancelled()))) {
                        if (null != playlist) {
                            if (null != playlist) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is assigned before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                            // apart. It is LOADING when the loader ended cancelled or failed
                            // during open.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the current playlist, so the root cannot change under the build if
                // setCurrentPlaylist is called meanwhile.
                final Playlist root = currentPlaylist;
                if (null != root) {
                    final String id = root.id;
                    // All four ids must be supplied. 0 is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it, which this method
                    // does not catch.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra set to true and a file name that is not
                    // empty. A null name passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveAsFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    // The flag is captured once, so a request that was already cancelled reports
                    // CANCELLED_EXPANDING exactly once and skips the build and result checks
                    // below.
                    final boolean cancelledBefore = cancelRequested;
                    if (cancelledBefore) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, root.id);
                    } else if (null != root) {
                        Resources resources = getResources();
                        playlist = null;
                        if (null != resources) {
                            // Each expand gets a new builder seeded with the root's id and name.
                            // The root's description, author, subtitle and image are copied before
                            // tracks are added.
                            expander = new Playlist.PlaylistBuilder(root.id, root.name);
                            if (null != expander) {

                                // expand!!!
                                final String[] filenamesNoExtensions
                                        = resources.getStringArray(filesResId);
                                final String[] titles
                                        = resources.getStringArray(titlesResId);
                                final String[] descriptions
                                        = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes
                                        = resources.getStringArray(trackTypesResId);
                                expander.description = root.description;
                                expander.author = root.author;
                                expander.subtitle = root.subtitle;
                                expander.imageUri = root.imageUri;
                                // The arrays are passed in the order file names, titles,
                                // descriptions, track types.
                                playlist = expander.addTracks(filenamesNoExtensions, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    } else {
                        playlist = null;
                    }
                    // check cancelled before examining result of expansion
                    if (cancelledBefore) {
                        // A request cancelled before it started has reported its outcome above.
                    } else if (null != expander && (expander.isCancelled())) {
                        // A cancel that reaches the builder while it is building discards any
                        // result, and the current playlist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the root as the current playlist
                            // before receivers are told its id.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // When saving follows, the status goes EXPANDED, then SAVING, then SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveAsFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Expand needs an earlier successful load or a setCurrentPlaylist call.
                    // Without a current playlist it fails with no file name or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current. If nothing has been loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }

        }
    }

    /**
     * Cancel is acted on here because this runs on the main thread as soon as the request arrives,
     * while the worker may still be busy. The intent is still passed to the superclass, so it is
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // can't cancel in onHandleIntent because it's been queued up- so, instead, cancel here
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (null != fileStore) {
                // The loader's state field is set directly, so isCancelled reports true when the
                // load result is checked.
                fileStore.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy once the system destroys it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
