/*
 * These tests call SetRingtoneService.onHandleIntent directly, building each request with
 * request() and reading the outcome from three places: the default ringtone setting, the media
 * store row behind it, and the last broadcast Robolectric recorded. They check that asset, file
 * and remote tracks are copied under the directory and type flag that match the ringtone type.
 * They also check that an unreadable source or missing storage sends ERROR and leaves the default
 * as it was, and that a stream track sends nothing.
 */
package com.symelia.pikatperkutut.kututjuara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Shared start of the extra keys and broadcast actions; a name such as "RINGTONE_SET" is
     * appended to it.
     */
    private static final String PREFIX = "com.symelia.pikatperkutut.kututjuara.SetRingtoneService.";

    private Application app;
    private SetRingtoneService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with storage mounted, because the second test switches it to
        // MEDIA_REMOVED to force an ERROR.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The service is created once per test, and onHandleIntent is then called on the test
        // thread, so each request has finished before the assertions after it run.
        service = Robolectric.setupService(SetRingtoneService.class);
    }

    @Test
    public void eachTypeMakesTheAssetCopyItsDefaultAndSendsRingtoneSet() throws Exception {
        // The three arrays are parallel: index i pairs a type with its expected directory and IS_*
        // column, so i = 2 pairs TYPE_ALARM with DIRECTORY_ALARMS and IS_ALARM.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        // The expected bytes come from the same asset the service copies, so a byte-for-byte match
        // proves the whole file was copied.
        byte[] sound = read(app.getAssets().open("tone_low.wav"));
        for (int i = 0; i < types.length; i++) {
            service.onHandleIntent(request(new AudioItem("tone_low.wav", "Low", "", AudioItem.TrackType.ASSET), types[i]));

            // The new default URI points at the copied media store row, which is queried for its
            // relative path and its type flag.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH, flags[i]}, null, null, null);
            row.moveToFirst();
            assertEquals(directories[i], row.getString(0));
            assertEquals(1, row.getInt(1));
            row.close();
            assertArrayEquals(sound, read(app.getContentResolver().openInputStream(uri)));
            // Only the newest broadcast is read, so each loop pass checks the result of its own
            // request.
            assertEquals(PREFIX + "RINGTONE_SET", lastBroadcast());
        }
    }

    @Test
    public void aFileOrRemoteTrackIsCopiedAnUnreadableSourceOrNoStorageSendsErrorAndAStreamIsLeftAlone() throws Exception {
        // A FILE track is given by an absolute path, here a temp file holding three known bytes.
        File file = File.createTempFile("chime", ".wav");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        service.onHandleIntent(request(new AudioItem(file.getAbsolutePath(), "Chime", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM));
        assertEquals(PREFIX + "RINGTONE_SET", lastBroadcast());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertArrayEquals(new byte[]{1, 2, 3}, read(app.getContentResolver().openInputStream(alarm)));

        // Port 0 lets the system pick a free port, which is read back when the address is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/second.wav", exchange -> {
            // The declared length of 3 matches the three bytes written, so the service receives
            // the whole body.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{4, 5, 6});
            exchange.close();
        });
        server.start();
        try {
            String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/second.wav";
            service.onHandleIntent(request(new AudioItem(address, "Second", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_ALARM));
        } finally {
            // The server is stopped in finally even if the request throws, so no port stays bound.
            server.stop(0);
        }
        assertEquals(PREFIX + "RINGTONE_SET", lastBroadcast());
        // The remote copy gets a different URI from the file copy, which shows the default moved
        // to the new row.
        assertNotEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertArrayEquals(new byte[]{4, 5, 6}, read(app.getContentResolver().openInputStream(alarm)));

        // No asset is named missing.wav, so opening it fails and ERROR is expected.
        service.onHandleIntent(request(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM));
        assertEquals(PREFIX + "ERROR", lastBroadcast());
        // With storage removed, even a readable asset gives ERROR, and the alarm default must
        // still be the remote copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        service.onHandleIntent(request(new AudioItem("tone_low.wav", "Low", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM));
        assertEquals(PREFIX + "ERROR", lastBroadcast());
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // A STREAM track is checked by counting broadcasts before and after: an unchanged count
        // means neither RINGTONE_SET nor ERROR was sent.
        int sent = shadowOf(app).getBroadcastIntents().size();
        service.onHandleIntent(request(new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_ALARM));
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }

    /**
     * Every request carries the item, an explicitly null folder string and the ringtone type.
     */
    private Intent request(AudioItem item, int type) {
        return new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", (String) null)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
    }

    /**
     * Throws IndexOutOfBoundsException if nothing has been broadcast yet.
     */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    /**
     * Drains the stream in 8 KB chunks and then closes it, so callers can pass a freshly opened
     * stream inline.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
