package com.symelia.pikatperkutut.kututjuara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.symelia.pikatperkutut.kututjuara.SetRingtoneService.";

    private final List<ContentValues> media = new ArrayList<>();
    private Application app;
    private SetRingtoneService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).media = media;
        service = Robolectric.setupService(SetRingtoneService.class);
    }

    @Test
    public void eachTypeMakesTheAssetCopyItsDefaultAndSendsRingtoneSet() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        byte[] sound = readAsset("audio/tone_low.wav");
        for (int i = 0; i < types.length; i++) {
            service.onHandleIntent(request(new AudioItem("tone_low.wav", "Low", "", AudioItem.TrackType.ASSET), types[i]));

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            ContentValues values = media.get((int) ContentUris.parseId(uri) - 1);
            File copy = new File(Environment.getExternalStoragePublicDirectory(directories[i]), "tone_low.wav");
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(values.getAsBoolean(flags[i]));
            assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
            assertEquals(PREFIX + "RINGTONE_SET", lastBroadcast());
        }
    }

    @Test
    public void aFileIsCopiedAnUnreadableSourceOrNoStorageSendsErrorAndAStreamIsLeftAlone() throws Exception {
        File file = File.createTempFile("chime", ".wav");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        service.onHandleIntent(request(new AudioItem(file.getAbsolutePath(), "Chime", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM));
        assertEquals(PREFIX + "RINGTONE_SET", lastBroadcast());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), file.getName());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));

        service.onHandleIntent(request(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM));
        assertEquals(PREFIX + "ERROR", lastBroadcast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        service.onHandleIntent(request(new AudioItem("tone_low.wav", "Low", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM));
        assertEquals(PREFIX + "ERROR", lastBroadcast());
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        int sent = shadowOf(app).getBroadcastIntents().size();
        service.onHandleIntent(request(new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_ALARM));
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }

    private Intent request(AudioItem item, int type) {
        return new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    private byte[] readAsset(String path) throws Exception {
        InputStream in = app.getAssets().open(path);
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        in.close();
        return bytes;
    }

    public static class MediaProvider extends ContentProvider {
        List<ContentValues> media;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            media.add(values);
            return ContentUris.withAppendedId(uri, media.size());
        }

        @Override
        public String getType(Uri uri) {
            return media.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
