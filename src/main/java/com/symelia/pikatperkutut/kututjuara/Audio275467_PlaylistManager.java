/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, reporting each
 * outcome both as a status persisted in shared preferences and as a broadcast. onHandleIntent
 * dispatches on the intent action: LOAD reads a file through a Playlist.PlaylistLoader and rejects
 * stale data, EXPAND merges four string-array resources into the current playlist through a
 * Playlist.PlaylistBuilder and may then save it, and SAVE writes the current playlist to a file.
 * The result is kept in a static field that other classes read and that EXPAND and SAVE start
 * from, so a LOAD or setCurrentPlaylist has to come first. CANCEL is acted on in onStartCommand on
 * the main thread, flagging the service and cancelling the loader and builder held in volatile
 * fields while a queued request may still be running.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275467_PlaylistManager extends IntentService {

    public Audio275467_PlaylistManager() {
        super("Audio275467_PlaylistManager");
    }

    /**
     * Shared by every instance of the service and by other classes; replaced only by a successful
     * LOAD, a successful EXPAND or setCurrentPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file opened without cancel or failure and is fresh; every
     * other path returns null, and the status saved here (STALE, NOT_FOUND, ERROR_LOADING) or the
     * LOADING status set by the caller tells why. The loader goes into the fileStore field first
     * so a CANCEL or onDestroy on the main thread can reach it mid-load.
     */
    private Playlist loadPlaylist(String filename, long staleAfter) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // Taken before open, so time spent opening doesn't add to the file's age.
                long now = System.currentTimeMillis();
                fileStore.open(this, filename);

                // Nothing to read when opening was cancelled or failed.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    long age = now - fileStore.timestamp;
                    // A staleAfter of zero or less turns the age check off; a negative age means
                    // the stored timestamp lies in the future and also counts as stale. With the
                    // one-day default of 86400000, a file stamped 25 hours ago has age 90000000,
                    // so it is STALE and not read.
                    if (staleAfter > 0 && (age < 0 || age > staleAfter)) {
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.read(this);
                        saveStatus(PlaylistStatus.FRESH);
                    }
                }
            }  catch (FileNotFoundException e) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by saveStatus from any component, so it can reflect a
     * request handled by an earlier service instance. Gives UNKNOWN when the key is absent; a
     * stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName = null;
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(
                "com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    /**
     * Writes only when there is a playlist and a non-empty filename; on success the status ends as
     * SAVED and PLAYLIST_SAVED carries the filename, while a rejected argument or an IOException
     * from write falls through to ERROR_SAVING and the error broadcast, whose filename may be
     * null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            // Held in the shared field like a load's loader, but onDestroy leaves it alone while
            // the status is SAVING.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.write(this, filename);
                saveStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(
                        "com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(intent);
                // Returning here skips the error reporting below, which every other path reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, since broadcastError reads it, then persists the name under STATUS
     * with commit, which writes synchronously so readStatus elsewhere sees the new value once this
     * returns.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs;
        if ((prefs = getSharedPreferences(
                "com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager", 0))
                != null) {
            SharedPreferences.Editor editor;
            if ((editor = prefs.edit()) != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends STATUS from the status field, so callers save the failure status before calling;
     * filename and playlist id extras are added only when non-null, e.g. a LOAD error names the
     * file and an EXPAND error names the playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(
                "com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            intent.putExtra(
                    "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                    "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These checks go through readStatus, so they see the persisted status rather than the
     * volatile field of a running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // IntentService callbacks

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A write in progress is not cancelled on destroy; a load's loader is marked CANCELLED
        // only while it is running or pending.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null) {
                if (fileStore.isRunning() || fileStore.isPending()) {
                    fileStore.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Requests run one at a time on the worker thread in the order queued; each action sets its
     * in-progress status first so readStatus and the is... checks report it during the work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.action.LOAD"
                    .equals(action)) {
                Playlist playlist = null;
                saveStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME");
                // A missing MAX_AGE_MILLISECS extra falls back to one day; passing zero or a
                // negative value disables the staleness check in loadPlaylist.
                long staleAfter = intent.getLongExtra(
                        "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);     // one day
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, staleAfter);
                    // Cancellation wins over a loaded result, so a playlist read before the CANCEL
                    // arrived is dropped. The expander test also catches an expansion cancelled
                    // earlier in this instance, and cancelled, once set, stays true here, so later
                    // loads in this instance report cancelled as well.
                    if (cancelled ||
                            (fileStore != null && fileStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers of PLAYLIST_LOADED find
                            // it through getCurrentPlaylist; the status stays FRESH from
                            // loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING, or with the status still
                        // LOADING when open reported failure without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra(
                                "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a setCurrentPlaylist call on another thread
                // during expansion doesn't change the source.
                final Playlist current = currentPlaylist;
                Playlist playlist = null;
                if (current != null) {
                    String playlistId = current.id;
                    // Each resource id stays 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for id 0.
                    int filesArrayId = intent.getIntExtra(
                            "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra(
                            "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra(
                            "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra(
                            "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(     // Optionally save
                            "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;     // Only if requested and
                    // A null filename also passes this test; if saving was requested, savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename)) {             // filename non-blank
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }
                    // Read once so the check before building and the reporting after it agree even
                    // if CANCEL arrives in between.
                    final boolean cancelledBefore = cancelled;
                    if (cancelledBefore) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null) {
                        Resources res;
                        if ((res = getResources()) != null) {
                            // Stored in the field before building so CANCEL or onDestroy can
                            // cancel it during addTracks or build.
                            if ((expander =
                                    new Playlist.PlaylistBuilder(current.id, current.name))
                                    != null) {
                                String[] files = res.getStringArray(filesArrayId);
                                String[] titles = res.getStringArray(titlesArrayId);
                                String[] descriptions = res.getStringArray(descriptionsArrayId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayId);
                                // The builder starts with only id and name, so the rest of the
                                // current playlist's metadata is copied over before the resource
                                // tracks are added.
                                expander.timestamp = current.timestamp;
                                expander.author = current.author;
                                expander.count = current.count;
                                expander.description = current.description;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    if (cancelledBefore) {
                        // A request cancelled before it started has reported its outcome above.
                    } else if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist so a later SAVE or EXPAND starts from
                            // the expanded one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so the persisted status moves on
                        // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist reports ERROR_SAVING when the current playlist is null or the
                // filename extra is missing or empty.
                saveStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(
                                "com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME"));
            } else if ("com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for each start request before super queues the intent, so CANCEL can
     * stop work already running on the worker thread instead of waiting behind it; the CANCEL
     * intent is still queued and then ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.symelia.pikatperkutut.kututjuara.Audio275467.PlaylistManager.action.CANCEL"
                        .equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last saved status, used for broadcast extras and by onDestroy; it
     * starts as UNKNOWN so broadcastError always has a name to send.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the latest load or save; it is replaced per request but never cleared, so
     * onDestroy and CANCEL may see one that has already finished.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Builder of the latest expansion, never cleared; LOAD also checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
}
