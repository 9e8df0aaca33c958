/*
 * Copies one audio item into the shared ringtone, notification or alarm folder, registers it with
 * MediaStore, and makes it the default sound of the requested type. As an IntentService it takes
 * its item, asset folder and sound type from the intent extras. When done it broadcasts either
 * RINGTONE_SET or ERROR, limited to this app's package. Live streams and missing items are dropped
 * without any broadcast.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_FOLDER");
        // Without this extra, the item is set as the phone ringtone.
        int type = intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.type.isLiveStream()) {
            return;
        }
        // ERROR is sent unless every step succeeds: when storage is not mounted, on an
        // IOException, or when no URI comes back.
        String action = "com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                Uri uri = copyAndRegister(item, folder, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = "com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // setPackage limits delivery to this app's own receivers.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    private Uri copyAndRegister(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // A type value other than notification or alarm goes to the ringtones folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        // The file keeps the last path segment of the item's URI as its name, and its MIME type is
        // guessed from that name's extension.
        String name = Uri.parse(item.uri).getLastPathSegment();
        InputStream in;
        // Asset items are opened under folder/uri when a non-empty folder is given. Remote items
        // are streamed from their URL, and anything else is read as a local file path.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three flags is true for the three known types, and all are false for
        // any other type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = null;
        File file = null;
        OutputStream out;
        // From API 29, the MediaStore row is created first, with a relative path, and the bytes
        // are written through the content resolver. Older versions write the file directly and
        // register its absolute path afterwards.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = getContentResolver().openOutputStream(uri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            out = new FileOutputStream(file);
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The input is closed before the output. If closing the input throws, the output is
            // left open.
            in.close();
            out.close();
        }
        if (file != null) {
            // Only the pre-29 branch reaches here with a file; the API 29 branch already holds its
            // URI from the earlier insert.
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        return uri;
    }
}
