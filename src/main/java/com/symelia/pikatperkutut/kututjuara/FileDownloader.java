/*
 * Background service that copies a URL to a local path. It reports DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR, through package-limited broadcasts that echo FROM_URI, TO_PATH and AUTOPLAY.
 * Data goes to a .part file first and is renamed into place only after a full read, so the target
 * exists only when complete. Cancellation reaches the worker thread through a shared set of URIs
 * that is filled on the main thread.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. CANCEL is taken as soon as it arrives and
 * stops the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService
{
    /**
     * Synchronized because onStartCommand adds to it on the main thread while onHandleIntent reads
     * it on the worker thread.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs as soon as an intent is delivered, ahead of the queue, so a running
        // download sees a CANCEL at once.
        if (intent != null && "com.symelia.pikatperkutut.kututjuara.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fromUri = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI");
        if ("com.symelia.pikatperkutut.kututjuara.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // When the CANCEL itself comes off the queue, its URI is cleared so later downloads of
            // that URI run. A download of the same URI that was queued ahead of the CANCEL is
            // cancelled as well.
            cancelled.remove(fromUri);
            return;
        }
        final String toPath = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.TO_PATH");
        final boolean autoplay = intent.getBooleanExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", false);
        final File target = new File(toPath);
        // An existing target without OVERWRITE is reported as DOWNLOADED without any network
        // access.
        if (target.exists() && !intent.getBooleanExtra("com.symelia.pikatperkutut.kututjuara.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            return;
        }
        final File partial = new File(toPath + ".part");
        URLConnection connection = null;
        try {
            connection = new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                final int code = ((HttpURLConnection) connection).getResponseCode();
                // Any final status of 300 or more fails; a 404, for example, puts "HTTP 404" and
                // the server's reason text in the error message.
                if (code >= 300)
                    throw new IOException("HTTP " + code + " " + ((HttpURLConnection) connection).getResponseMessage());
            }
            final String contentType = connection.getContentType();
            // Keeps the lower-cased type before any parameters, so "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg".
            final String mimeType = contentType == null? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.symelia.pikatperkutut.kututjuara.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType))
                throw new IOException("Unacceptable MIME type " + mimeType);
            broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
            target.getParentFile().mkdirs();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(partial);
            try {
                final byte[] buffer = new byte[8192];
                // read returns -1 at end of stream. The cancel check comes after each read, so the
                // last chunk read is dropped.
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    if (cancelled.contains(fromUri))
                        break;
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
                in.close();
            }
            // A cancelled copy deletes the partial file, and a failed rename is reported as an
            // error.
            if (cancelled.contains(fromUri)) {
                partial.delete();
                broadcast("CANCELLED", fromUri, toPath, autoplay, null);
            }
            else if (partial.renameTo(target)) {
                broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            }
            else {
                throw new IOException("Unable to write " + toPath);
            }
        }
        catch (IOException e) {
            // A malformed URL also lands here, since MalformedURLException is an IOException; the
            // partial file is deleted and ERROR carries the message.
            partial.delete();
            broadcast("ERROR", fromUri, toPath, autoplay, e.getMessage());
        }
        finally {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }

    private void broadcast(final String result, final String fromUri, final String toPath, final boolean autoplay, final String errorMessage) {
        final Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI", fromUri);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TO_PATH", toPath);
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY", autoplay);
        // ERROR_MESSAGE is null for every result except ERROR.
        intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
