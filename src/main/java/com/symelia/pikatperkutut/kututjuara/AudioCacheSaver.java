/*
 * Background service that writes the AUDIO_CACHE map of each request to the private file named by
 * FILENAME. It answers with one package-limited broadcast, SAVED or ERROR, that echoes the file
 * name.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the AUDIO_CACHE map to the named file of the app's files. */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.symelia.pikatperkutut.kututjuara.extra.AUDIO_CACHE");
        final Intent result = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCacheSaver.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FILENAME", fileName);
        try {
            // MODE_PRIVATE replaces any earlier content, so the file holds only this map; only an
            // IOException switches the reply to ERROR.
            final OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                cache.write(out);
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            result.setAction("com.symelia.pikatperkutut.kututjuara.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
