/*
 * Background service that loads a saved AudioCacheMap from a private app file and answers each
 * request with one broadcast. The reply is limited to this app's package and always echoes the
 * FILENAME extra, so a receiver can match it to its request. On success it also carries the map as
 * the Parcelable AUDIO_CACHE extra.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the named file of the app's files. A file that doesn't exist yet loads
 * as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME");
        final Intent result = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCacheLoader.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME", fileName);
        try {
            AudioCacheMap cache = new AudioCacheMap();
            if (getFileStreamPath(fileName).exists()) {
                final InputStream in = openFileInput(fileName);
                try {
                    cache = AudioCacheMap.read(in);
                }
                finally {
                    in.close();
                }
            }
            result.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUDIO_CACHE", cache);
        }
        catch (IOException | IllegalArgumentException e) {
            // Any read or parse failure, including a state name that CacheState.valueOf rejects,
            // turns the reply into ERROR; AUDIO_CACHE is then missing because it is added only
            // after reading ends.
            result.setAction("com.symelia.pikatperkutut.kututjuara.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
