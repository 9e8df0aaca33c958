/*
 * Runs as an Android service that holds an audio cache map in memory, answers CacheLoader queries
 * by delegating to it, and coordinates background work by starting other services (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver) and reacting to their broadcasts through three inner
 * receivers. Status changes reported by the map are turned into STATUS_CHANGE broadcasts and
 * passed on to one external listener. Switching to a different cache file goes through queueLoad:
 * the current map is saved first, the new name waits in pendingFileName, and the saver receiver
 * starts the load once the save reports back. Receivers are registered in onCreate and
 * unregistered in onDestroy, which then saves the loaded cache and drops the map. Results reach
 * clients as AudioCache broadcasts.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.symelia.pikatperkutut.kututjuara.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheLoader method below delegates to the current map and returns a neutral value ("",
 * false, CacheItem.empty() or CacheState.NONE) or does nothing when cache is null, which is the
 * case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheLoader
{
    /**
     * The receivers are non-null only between onCreate and onDestroy; the null checks in onCreate
     * keep each one from being registered twice.
     */
    private FileDownloaderReceiver      downloaderReceiver;
    private AudioCacheLoaderReceiver    loaderReceiver;
    private AudioCacheSaverReceiver     saverReceiver;
    /**
     * Each flag is set when the matching request is started and cleared whenever the reply for
     * that file name arrives or the service is destroyed.
     */
    private boolean     loading, saving;
    private String      loadedFileName = "";  // Loaded file name
    /**
     * Guards loadCache against starting the same load twice; the loader receiver accepts only
     * replies whose FILENAME equals this value. It stays null until onCreate sets it to "".
     */
    private String      loadingFileName;      // File name that is being loaded
    /**
     * An empty string means no load is waiting; a non-empty name is loaded by the saver receiver
     * once the current save has finished.
     */
    private String      pendingFileName = "";       // File name that will be loaded
    /**
     * Guards saveCache the same way loadingFileName guards loadCache, and filters saver replies by
     * name.
     */
    private String      savingFileName;             // File currently being saved
    /**
     * The one external listener; it is never handed to the map itself but called from the wrapper
     * listener installed on each map, so replacing it takes effect at once, even across map swaps.
     */
    private CacheListener   listener;
    /**
     * Replaced wholesale by the map delivered in a LOADED broadcast and set to null in onDestroy,
     * so every reader has to cope with null.
     */
    private CacheLoader     cache = new AudioCacheMap();
    private final Handler   handler = new Handler();

    @Override public final String getCacheDirectory() {
        return cache != null? cache.getCacheDirectory() : "";
    }
    @Override
    public final String generatePath(final String sourceUrl) {
        return cache != null? cache.generatePath(sourceUrl) : "";
    }
    @Override
    public final String getFilePath(final String sourceUrl)  {
        return cache != null? cache.getFilePath(sourceUrl) : "";
    }
    @Override
    public final boolean contains(final String sourceUrl) {
        return cache != null && cache.contains(sourceUrl);
    }
    @Override
    public final String getSourceUrl(final String filePath) {
        return cache != null? cache.getSourceUrl(filePath) : "";
    }
    @Override
    public final CacheItem getItem(final String filePath) {
        return cache != null? cache.getItem(filePath) : CacheItem.empty();
    }
    @Override
    public final CacheState getStatus(final String sourceUrl) {
        return cache != null? cache.getStatus(sourceUrl) : CacheState.NONE;
    }
    /**
     * Only the field is stored; the map keeps the wrapper listener, which reads this field each
     * time a status changes.
     */
    @Override
    public final void setListener(final CacheListener cacheListener) {
        listener = cacheListener;
    }
    @Override
    public final void setPath(final String sourceUrl, final String filePath)  {
        if (cache != null)
            cache.setPath(sourceUrl, filePath);
    }
    @Override
    public final void setOffset(final String sourceUrl,  int offset) {
        if (cache != null)
            cache.setOffset(sourceUrl, offset);
    }
    @Override
    public final boolean isCached(final String sourceUrl) {
        return cache != null && cache.isCached(sourceUrl);
    }
    @Override
    public final void setStateAt(final String sourceUrl, int locationMS, final CacheState cacheState) {
        if (cache != null)
            cache.setStateAt(sourceUrl, locationMS, cacheState);
    }
    @Override
    public final void setAvailable(final String sourceUrl, final boolean available) {
        if (cache != null)
            cache.setAvailable(sourceUrl, available);

    }
    @Override
    public final void setStatus(final String sourceUrl, final CacheState cacheState) {
        if (cache != null)
            cache.setStatus(sourceUrl, cacheState);
    }


    // Public methods
    /**
     * Download a file and save it to the cache directory.
     * <p>
     * The directory will be created if it does not exist. If the file is already
     * cached and overwriteExisting is false, no download is started.
     * </p>
     * <p>
     * This method will run asynchronously. To get notified from the results listen
     * to the following broadcasts:<br/>
     * <ul>
     * <li>AudioCache.broadcast.ALREADY_IN_CACHE: the file is already cached</li>
     * <li>AudioCache.broadcast.DOWNLOADED: success</li>
     * <li>AudioCache.broadcast.ERROR: error</li>
     * </ul>
     * </p>
     *
     * @param sourceUrl the URL of the file to download, this can be any valid URI including file://
     * @param overwriteExisting indicate whether if existing file should be redownloaded or not.
     * @param autoplay indicate if the file should play when download is complete
     * @return boolean true if the file is already cached or a download was started, false otherwise.
     */
    public final boolean download(final String sourceUrl, final boolean overwriteExisting, final boolean autoplay) {
        // A null or empty URL, or a missing map, returns false without any broadcast.
        if (cache != null && sourceUrl != null && sourceUrl.length() > 0) {
            // Cached entries are reused only when overwriting is not requested and the file still
            // exists on disk. If the map says cached but the file is gone, control falls through
            // and a fresh download is queued to a newly generated path.
            if (!overwriteExisting && cache.isCached(sourceUrl)) {
                String filePath = cache.getFilePath(sourceUrl);
                if (new File(filePath).exists()) {
                    // The status is set before the broadcast so a client reacting to
                    // ALREADY_IN_CACHE reads READY.
                    cache.setStatus(sourceUrl, CacheState.READY);
                    broadcastAlreadyInCache(sourceUrl, filePath, autoplay);
                    return true;
                }
            }
            // Checked after the cached branch, so an existing file is still reported while caching
            // is disabled; only new downloads are refused.
            if (!CacheSettings.isEnabled()) {
                return false;
            }
            else {
                // QUEUED marks the entry until the downloader reports DOWNLOADING; cancelDownload
                // does not act on entries in this state.
                cache.setStatus(sourceUrl, CacheState.QUEUED);
                new File(cache.getCacheDirectory()).mkdirs();
                // The path is generated and stored in the map before the downloader starts, and
                // TO_PATH is read back from the map so both agree.
                String filePath = cache.generatePath(sourceUrl);
                cache.setPath(sourceUrl, filePath);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", sourceUrl);
                downloaderIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TO_PATH", cache.getFilePath(sourceUrl));
                // The downloader is asked for audio content and given text/html as a type to
                // reject.
                downloaderIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", autoplay);
                downloaderIntent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMime = new ArrayList<>();
                unacceptableMime.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.symelia.pikatperkutut.kututjuara.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);

                // This will run FileDownloader
                startService(downloaderIntent);
                // True means a download was started, not finished; the outcome arrives later
                // through FileDownloaderReceiver.
                return true;
            }
        }
        return false;
    }
    /**
     * Cancel a file download, this is an asynchronous request.
     * Only a download that has already started is cancelled.
     *
     * @param sourceUrl the path of the file to cancel download.
     */
    public final void cancelDownload(final String sourceUrl) {
        if (cache != null && sourceUrl != null && sourceUrl.length() > 0) {
            CacheState status = cache.getStatus(sourceUrl);
            // Only an entry whose status is DOWNLOADING gets a cancel request; QUEUED, READY and
            // every other state are left alone.
            if (status != CacheState.QUEUED && status == CacheState.DOWNLOADING) {
                // The cancel is an intent with the CANCEL action sent to FileDownloader, keyed by
                // FROM_URI; its CANCELLED reply is what sets the CANCELLED status in
                // FileDownloaderReceiver.
                final Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", sourceUrl);
                startService(intent);
            }
        }
    }
    /**
     * Delete a cached file.
     *
     * This is an asynchronous operation. The file is not immediately deleted.
     *
     * To get notified from the results listen to the following broadcasts:<br/>
     * <ul>
     * <li>AudioCache.broadcast.DELETED: file was deleted</li>
     * <li>AudioCache.broadcast.ERROR: an error occured</li>
     * </ul>
     *
     * If the operation was successful the DELETED broadcast is sent
     * and CacheItem.available is set to false. If an error occurred during deletion,
     * the ERROR broadcast is sent.
     *
     *
     * @param sourceUrl the source path of the file
     * @return boolean false if the file is not cached or CacheSettings says to not delete files.
     */
    public final boolean deleteFile(final String sourceUrl) {
        // False for a missing map, an empty URL, caching disabled or an entry the map does not
        // call cached.
        if (cache == null || sourceUrl == null || sourceUrl.length() == 0 || !CacheSettings.isEnabled() || !cache.isCached(sourceUrl))
            return false;
        final String filePath = cache.getFilePath(sourceUrl);
        // An entry without a stored path counts as handled: true is returned, but the map is left
        // unchanged and no broadcast is sent.
        if (filePath == null || filePath.length() == 0)
            return true;
        // An existing file is removed in the background by FileDeleteTask and reported by DELETED
        // or ERROR; a file already missing is marked unavailable at once, with no broadcast.
        if (new File(filePath).exists()) {
            // The callback runs later and reads the cache field at that time. If a different cache
            // was loaded meanwhile, that map is the one updated; after onDestroy, none is.
            final FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                @Override public final void onResult(boolean success) {
                    if (success) {
                        // The cache item is kept, only its availability changes.
                        AudioCacheService.this.setAvailable(sourceUrl, false);
                        AudioCacheService.this.setStatus(sourceUrl, CacheState.READY);
                        broadcastDeleted(sourceUrl, filePath);
                    }
                    else {
                        // The ERROR broadcast carries the source URL as FILE and a message built
                        // from the file path.
                        broadcastError(sourceUrl, getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            };
            final FileDeleteTask deleteTask = new FileDeleteTask(callback);
            deleteTask.execute(filePath);
        }
        else {
            // These calls use the field directly, while the callback goes through the service's
            // null-checked methods because it may run after onDestroy.
            cache.setAvailable(sourceUrl, false);
            cache.setStatus(sourceUrl, CacheState.READY);
        }
        // True means the deletion was started or the entry was updated, not that the file is
        // already gone.
        return true;
    }


    // region Cache IO
    /**
     * Load the cache asynchronously.
     * @param fileName the file to load
     */
    final void loadCache(final String fileName) {
        // Only a repeat of the load already in flight is skipped. A different name overwrites
        // loadingFileName, so if A is loading and B is requested, A's later LOADED reply no longer
        // matches and is ignored.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
            final Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(loader);

            // A load that was queued for this same file is now under way, so the pending slot is
            // cleared.
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }
    /** Save the cache asynchronously.
     * @param fileName the file to save */
    private void saveCache(final String fileName) {
        // Same duplicate guard as loadCache, keyed on savingFileName.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            final Intent saver = new Intent(this, AudioCacheSaver.class);
            // The map object itself is placed in the intent as a Parcelable extra, hence the cast
            // to AudioCacheMap.
            saver.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            saver.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(saver);
        }
    }
    /** Load the cache or queue load operation */
    public final void queueLoad(final String filename) {
        // A null name throws NullPointerException here; an empty name does nothing.
        if (filename.length() > 0) {
            // Example: loadedFileName "a.dat" and queueLoad("b.dat") sets pending to "b.dat" and
            // saves "a.dat"; when the saver replies with SAVED, CANCELLED or ERROR for "a.dat",
            // the receiver calls loadCache("b.dat"). With nothing loaded yet, the load starts at
            // once.
            if (loadedFileName == null || loadedFileName.length() == 0) {
                // If any cache is not already loaded, we simply load
                loadCache(filename);
            }
            else if (!filename.equals(loadedFileName)) {
                // If a different cache is loaded, we queue the load
                // and trigger a save.
                pendingFileName = filename;
                saveCache(loadedFileName);
            }
            else {
                // The requested file is already loaded, so nothing is pending.
                pendingFileName = "";
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind receive a ServiceBinder wrapping this service instance.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }
    /**
     * On Android 13 (TIRAMISU) and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps are not delivered to it; earlier versions take no such flag.
     */
    private void registerInternalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }
    @Override
    public void onCreate () {
        // The EMPTY instance is compared by reference and swapped for a fresh map so status
        // changes have somewhere to be stored.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // This wrapper is what turns every status change into a STATUS_CHANGE broadcast before
        // forwarding it; the loader receiver installs an identical one on each newly loaded map.
        cache.setListener(new CacheListener() {
            @Override public final void onStatusChanged(final String sourceUrl, final CacheState status) {
                broadcastStatus(sourceUrl, status);
                if (listener != null)
                    listener.onStatusChanged(sourceUrl, status);
            }
        });

        if (null == downloaderReceiver) {
            final IntentFilter downloadFilter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.symelia.pikatperkutut.kututjuara.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.symelia.pikatperkutut.kututjuara.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.symelia.pikatperkutut.kututjuara.FileDownloader.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets the filter also accept intents that carry that
            // category, as the broadcasts built in this class do.
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerInternalReceiver(downloaderReceiver, downloadFilter);
        }

        if (null == saverReceiver) {
            final IntentFilter saverFilter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.symelia.pikatperkutut.kututjuara.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.symelia.pikatperkutut.kututjuara.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerInternalReceiver(saverReceiver, saverFilter);
                // The save state is reset only when the receiver is first registered, so a new
                // service instance starts with no save in flight.
                saving = false;
                savingFileName = "";
            }
        }

        if (null == loaderReceiver) {
            final IntentFilter loaderFilter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.symelia.pikatperkutut.kututjuara.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.symelia.pikatperkutut.kututjuara.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerInternalReceiver(loaderReceiver, loaderFilter);
                // Likewise the load state starts cleared, which makes the first loadCache call
                // pass its duplicate guard.
                loading = false;
                loadingFileName = "";
            }
        }
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so replies to the save started below never reach this
        // instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // This must run before cache is set to null, because saveCache does nothing without a map;
        // with nothing loaded, loadedFileName is "" and no save starts.
        saveCache(loadedFileName);
        // Detaching the wrapper stops the map from calling back into the destroyed service if the
        // map is still referenced elsewhere.
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches on the intent's action; any action not listed falls through to the return.
        final String action = intent.getAction();
        if (action.equals("com.symelia.pikatperkutut.kututjuara.AudioCache.action.START"))
        {
            // this does nothing
        }
        else if (action.equals("com.symelia.pikatperkutut.kututjuara.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME");
            // Without a FILENAME extra the save and load actions both fall back to the same
            // default cache file name.
            if (filename == null || filename.length() == 0)
                filename = "com.symelia.pikatperkutut.kututjuara_cache.dat";
            saveCache(filename);
        }
        else if (action.equals("com.symelia.pikatperkutut.kututjuara.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.symelia.pikatperkutut.kututjuara_cache.dat";
            // This calls loadCache directly, not queueLoad, so the currently loaded map is
            // replaced without being saved first.
            loadCache(filename);
        }
        else if (action.equals("com.symelia.pikatperkutut.kututjuara.AudioCache.action.SET_ITEM")) {
            // this does nothing
        }
        else if (action.equals("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD")) {
            final String sourceUrl   = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            final boolean overwrite = intent.getBooleanExtra("com.symelia.pikatperkutut.kututjuara.extra.OVERWRITE", false);
            final boolean autoStart = intent.getBooleanExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", false);
            download(sourceUrl, overwrite, autoStart);
        }
        else if (action.equals("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DELETE")) {
            final String sourceUrl   = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI");
            // The boolean result is discarded; callers learn the outcome only from the DELETED or
            // ERROR broadcasts.
            deleteFile(sourceUrl);
        }

        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service until it is explicitly started again.
        return START_NOT_STICKY;
    }
    // endregion Cache IO


    // region Broadcasts
    final void broadcastCancelled(final String sourceUrl) {
        final Intent intent = new Intent();
        intent.setAction("com.symelia.pikatperkutut.kututjuara.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The cancelled name is sent under the FILENAME extra, unlike the other broadcasts, which
        // use FROM_URI or FILE.
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME", sourceUrl);
        sendBroadcast(intent);
    }
    /**
     * Sends broadcast telling that the file is already in the cache.
     * @param sourceUrl from file uri
     * @param filePath to file path
     * @param isAutoplay True if file should play as soon as it is available.
     */
    final void broadcastAlreadyInCache(final String sourceUrl, final String filePath, final boolean isAutoplay) {
        final Intent intent = new Intent();
        intent.setAction("com.symelia.pikatperkutut.kututjuara.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TO_PATH", filePath);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", isAutoplay);
        sendBroadcast(intent);
    }
    /**
     * Sends a broadcast telling that file has been deleted.
     * @param sourceUrl from file uri
     * @param filePath  to file path
     */
    final void broadcastDeleted(final String sourceUrl, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.symelia.pikatperkutut.kututjuara.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }
    /**
     * Sends a broadcast telling that a file is downloading.
     * @param sourceUrl from file uri
     * @param filePath  to file path
     */
    final void broadcastDownloading(final String sourceUrl, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.symelia.pikatperkutut.kututjuara.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }
    /**
     * Sends a broadcast telling that a file has been downloaded.
     * @param sourceUrl from file uri
     * @param filePath  to file path
     * @param isAutoplay True if file should play as soon as it is available.
     */
    final void broadcastDownloaded(final String sourceUrl, final String filePath, final boolean isAutoplay) {
        final Intent intent = new Intent();
        intent.setAction("com.symelia.pikatperkutut.kututjuara.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TO_PATH", filePath);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", isAutoplay);
        sendBroadcast(intent);
    }
    /** Sends a broadcast telling that the status of a file has changed. */
    final void broadcastStatus(final String sourceUrl, final CacheState status) {
        final Intent statusUpdate = new Intent();
        statusUpdate.setAction("com.symelia.pikatperkutut.kututjuara.AudioCache.broadcast.STATUS_CHANGE");
        statusUpdate.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name string, not as the enum itself.
        statusUpdate.putExtra("com.symelia.pikatperkutut.kututjuara.extra.STATUS", status.name());
        statusUpdate.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FILE", sourceUrl);
        sendBroadcast(statusUpdate);
    }
    /**
     * Sends an AudioCache.broadcast.ERROR broadcast.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.symelia.pikatperkutut.kututjuara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This overload always sends an empty FILE extra and no ERROR_MESSAGE.
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FILE", "");
        sendBroadcast(intent);
    }
    /**
     * Sends an AudioCache.broadcast.ERROR broadcast with the given text in the file extra.
     */
    final void broadcastError(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.symelia.pikatperkutut.kututjuara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FILE", file);
        sendBroadcast(intent);
    }
    /**
     * Sends a broadcast with an error message.
     *
     * @param fileName  the file concerned by the error
     * @param errorMessage the error message
     */
    final void broadcastError(final String fileName, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.symelia.pikatperkutut.kututjuara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All three error overloads share one action; only this one adds the ERROR_MESSAGE extra.
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FILE", fileName);
        sendBroadcast(intent);
    }
    // endregion Broadcasts


    // region Receivers
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Translates FileDownloader broadcasts into map updates and AudioCache broadcasts,
         * matching each one to a cache entry by its FROM_URI extra.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.symelia.pikatperkutut.kututjuara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI");
                // Replies for URLs that the current map does not contain are dropped, for example
                // when another cache file was loaded while the download ran.
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String path = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheState.DOWNLOADING);
                    broadcastDownloading(fromUri, path);
                }
            }

            // This is a separate if rather than an else-if, but an action can match only one
            // string, so a DOWNLOADING broadcast never enters the branches below.
            if ("com.symelia.pikatperkutut.kututjuara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String path = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.TO_PATH");
                    // Availability is set before the status change so listeners notified of
                    // DOWNLOADED already see the entry as available.
                    cache.setAvailable(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);
                    final boolean autoStart = intent.getBooleanExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, path, autoStart);
                }
            }
            else if ("com.symelia.pikatperkutut.kututjuara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheState.CANCELLED);
                }
            }
            else if ("com.symelia.pikatperkutut.kututjuara.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // The entry's status becomes ERROR whether or not the downloader supplied a
                    // message.
                    cache.setStatus(fromUri, CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }
    /**
     * Installs a map delivered by AudioCacheLoader; only replies whose FILENAME matches the load
     * in flight are handled.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.symelia.pikatperkutut.kututjuara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME");
                // Replies for any other name, such as an earlier load that was superseded, are
                // ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    // The map is replaced wholesale by the one carried in the broadcast, and its
                    // name becomes loadedFileName, which queueLoad and onDestroy use to decide
                    // what to save.
                    loadedFileName = filename;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.symelia.pikatperkutut.kututjuara.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFileName))
                        pendingFileName = "";
                    // Without this wrapper, status changes on the new map would neither be
                    // broadcast nor reach the external listener.
                    cache.setListener(new CacheListener() {
                        @Override public final void onStatusChanged(final String sourceUrl, final CacheState status) {
                            broadcastStatus(sourceUrl, status);
                            if (listener != null)
                                listener.onStatusChanged(sourceUrl, status);
                        }
                    });

                    // let client know we are ready
                    final Intent intentSuccess = new Intent();
                    intentSuccess.setAction("com.symelia.pikatperkutut.kututjuara.AudioCache.broadcast.LOADED");
                    intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSuccess.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME", filename);
                    // LOADED is sent only after the new map and its listener are in place, so a
                    // client reacting to it queries the new data.
                    sendBroadcast(intentSuccess);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.symelia.pikatperkutut.kututjuara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // On cancellation or error the previous map and loadedFileName are kept; only
                    // the load state is cleared.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.symelia.pikatperkutut.kututjuara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Handles AudioCacheSaver replies for the save in flight; in all three outcomes it clears the
     * save state and then starts any load that queueLoad left pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.symelia.pikatperkutut.kututjuara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME");
                // Replies whose FILENAME differs from savingFileName are ignored.
                if (filename != null && filename.equals(savingFileName)) {
                    // let client know the cache was saved
                    final Intent intentSuccess = new Intent();
                    intentSuccess.setAction("com.symelia.pikatperkutut.kututjuara.AudioCache.broadcast.SAVED");
                    intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSuccess.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME", filename);
                    sendBroadcast(intentSuccess);

                    saving = false;
                    // The save state is cleared before the pending load starts, so the two steps
                    // run strictly one after the other.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadCache clears pendingFileName itself when the names match; the
                        // assignment below clears it even when loadCache skipped the request.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.symelia.pikatperkutut.kututjuara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    // A cancelled save still lets the pending load go ahead, so the map is
                    // replaced without its latest changes having been written.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.symelia.pikatperkutut.kututjuara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // The pending load proceeds after a failed save too, after the ERROR
                        // broadcast has been sent.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    // endregion Receivers

}
