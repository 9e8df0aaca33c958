/*
 * Runs the same set of behaviour tests once for each of the eleven screen classes; the class name
 * is the parameter. Each test builds a fresh ScreenHost, starts the screen with its services bound
 * and settles. It then acts on views, options items or context items and settles again before
 * checking the audio service, the cache service, dialogs, toasts, started intents or preferences.
 * Resources are looked up by the screen's name plus a suffix, so every screen is checked against
 * its own arrays. Some tests give the screen a one-track playlist served by a local HTTP server,
 * which stopServer shuts down afterwards.
 */
package com.symelia.pikatperkutut.kututjuara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Tests each of the eleven screens from its start, with the app's services bound. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Package prefix used to build class names, actions and extras.
     */
    private static final String P = "com.symelia.pikatperkutut.kututjuara.";

    /** The class names of the eleven screens. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name is the simple class name of a screen and also the prefix of its resources,
        // playlist file and cache file.
        return Arrays.asList(new Object[][] {
                {"Audio275456"},
                {"Audio275460"},
                {"Audio275462"},
                {"Audio275466"},
                {"Audio275467"},
                {"Audio275468"},
                {"Audio275469"},
                {"Audio275470"},
                {"Audio275472"},
                {"Audio275473"},
                {"Audio275476"},
        });
    }

    private final String name;
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;
    private AppCompatActivity screen;
    private HttpServer server;
    /**
     * Counts every request the local server receives, so a test can show that a stream was fetched
     * only once.
     */
    private final AtomicInteger requests = new AtomicInteger();

    public ScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void startScreen() throws Exception {
        // The host is made before the screen, so the screen's service binds find the ready binders
        // at startup.
        host = new ScreenHost();
        controller = Robolectric.buildActivity(Class.forName(P + name).asSubclass(Activity.class)).setup();
        screen = (AppCompatActivity) controller.get();
        host.settle();
    }

    @After
    public void stopServer() {
        // Only tests that called serve() have a server.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void opensWithTitleRowsAndControls() {
        // The action bar title comes from the screen's own "<name>_activity_title" string.
        assertEquals(screen.getString(res("_activity_title", "string")), screen.getSupportActionBar().getTitle().toString());
        String[] titles = screen.getResources().getStringArray(res("_track_titles", "array"));
        String[] descriptions = screen.getResources().getStringArray(res("_track_descriptions", "array"));
        RecyclerView rows = ScreenHost.rows(screen);
        assertEquals(titles.length, rows.getAdapter().getItemCount());
        // Row 1 is checked rather than row 0, so an off-by-one in binding would show up.
        assertEquals(titles[1], ScreenHost.text(rows.getChildAt(1), R.id.title_text));
        assertEquals(descriptions[1], ScreenHost.text(rows.getChildAt(1), R.id.description_text));
        for (int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar,
                R.id.time_current, R.id.time_total, R.id.track_title, R.id.contentAdLayout}) {
            assertNotNull(screen.getResources().getResourceEntryName(id), screen.findViewById(id));
        }
        // Exactly one of play and pause is visible: the XOR fails if both or neither are.
        assertTrue(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE
                ^ screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }

    @Test
    public void playingARowUpdatesTitleButtonsSeekBarTimesAndCurrentRowAndAFreshScreenLeavesItPlaying() {
        // Clicking row 1 starts that track in the service; settle delivers the service intents.
        ScreenHost.rows(screen).getChildAt(1).performClick();
        host.settle();
        String title = screen.getResources().getStringArray(res("_track_titles", "array"))[1];
        assertEquals(title, view(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The maximum and the total time come from the 100000 ms media info that ScreenHost sets:
        // 100000 ms is 100 s, shown as "1:40".
        assertEquals(100000, seekBar.getMax());
        assertEquals("1:40", view(R.id.time_total));
        // Only the playing row is selected.
        assertTrue(ScreenHost.rows(screen).getChildAt(1).isSelected());
        assertFalse(ScreenHost.rows(screen).getChildAt(0).isSelected());

        // A second instance of the same screen is started. The service must still be playing the
        // same title afterwards, so starting a screen does not restart playback.
        Robolectric.buildActivity(screen.getClass()).setup();
        host.settle();
        assertTrue(host.audioService.isPlaying());
        assertEquals(title, host.audioService.getCurrentItem().title);
    }

    @Test
    public void controlsGoToTheServiceAndMoveTheCursorWithoutIt() {
        // Each control click is followed by settle, so the service has handled the intent before
        // its state is checked.
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(host.audioService.isPlaying());
        screen.findViewById(R.id.next).performClick();
        host.settle();
        // Starting at track 0, next goes to 1 and prev returns to 0 in the service's own playlist.
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(host.audioService.isPlaying());
        screen.findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());

        // The screen's own playlist object is fetched before the service is emptied, so its cursor
        // can still be checked.
        Playlist playlist = ScreenHost.field(screen, Playlist.class);
        // With no playlist in the service, next moves the screen's playlist from 0 to 1 and
        // selects row 1, without any settle.
        host.audioService.setPlaylist(null);
        screen.findViewById(R.id.next).performClick();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(ScreenHost.rows(screen).getChildAt(1).isSelected());

        // With no playlist on the screen either, next can only show the no-playlist toast.
        ScreenHost.setField(screen, Playlist.class, null);
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayingTrack() {
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, so this counts as a drag. 61000 ms is shown as "1:01" and is also the
        // position the service must seek to.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.settle();
        assertEquals(61000, host.audioService.getPosition());
        assertEquals("1:01", view(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastIconPreferencesAndThePlayingPlaylist() {
        // Starting from OFF, the repeat button steps to ONE_TRACK and then to ALL_TRACKS. Each
        // step shows a toast and sets the icon, and the enum name is stored under REPEAT_MODE.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", preferences().getString("REPEAT_MODE", null));

        // The shuffle button stores its mode name under PLAYLIST_MODE and passes it to the
        // service.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", preferences().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

        // These options items set both modes straight to off, unlike the buttons, which step
        // through the modes.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("SEQUENTIAL", preferences().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
    }

    @Test
    public void optionsMenuSharesStopsGoesToTheCurrentTrackAndRefreshesOnlyWhenExpandable() {
        // Nothing has been played yet, so the share text uses the title of track 0.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String title = screen.getResources().getStringArray(res("_track_titles", "array"))[0];
        assertEquals(screen.getString(R.string.listening_to, title), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(host.audioService.isStopped());

        // The test only checks that some toast appears.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertNotNull(ShadowToast.getLatestToast());

        Menu menu = shadowOf(screen).getOptionsMenu();
        // The refresh item is in the menu only when the screen's track types and files allow
        // expansion.
        boolean expandable = Playlist.isExpandable(screen, res("_track_types", "array"), res("_track_files", "array"));
        assertEquals(expandable, menu.findItem(R.id.refresh) != null);
    }

    @Test
    public void trackInfoOnAnAssetShowsTheDialog() {
        // Every opened file descriptor maps to the key "asset", so the artist registered under
        // that key is returned for whatever asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        // After this context item the test expects a showing dialog with the title, artist and
        // description of item 0.
        select(6, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        AudioItem item = ScreenHost.field(screen, Playlist.class).getItem(0);
        assertEquals(item.title, ScreenHost.text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tagged artist", ScreenHost.text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(item.description, ScreenHost.text(info.getWindow().getDecorView(), R.id.description_text));
        // After recreate the new activity rebuilds the dialog from saved state; it must be a new
        // object that still carries the same title and artist.
        controller.recreate();
        host.settle();
        controller.get().showDialog(2); // the framework's restore of the managed dialog, which Robolectric leaves out
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info);
        assertEquals(item.title, ScreenHost.text(restored.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tagged artist", ScreenHost.text(restored.getWindow().getDecorView(), R.id.artist_text));
    }

    @Test
    public void trackInfoOnAnAssetThatCannotBeOpenedShowsTheItemAlone() {
        // The asset cannot be opened, so no metadata exists and the dialog shows only the item's
        // own fields.
        usePlaylist(new String[] {"missing.wav"}, new String[] {"Gone"}, new String[] {"asset"});
        select(6, 0);
        assertEquals("Gone", ScreenHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void trackInfoOnAStreamShowsItsStatusPage() throws Exception {
        // The assertions expect the first and fifth comma-separated values in the listeners line,
        // the sixth as the bitrate and the last value in the title.
        serve("<html><body>12,1,30,100,9,128,Song of the hour</body></html>");
        streamPlaylist();
        select(6, 0);
        String shown = ScreenHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(shown, shown.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(shown, shown.contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertTrue(ScreenHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text).contains("Song of the hour"));
    }

    @Test
    public void trackInfoOnAFailingStreamToastsAndIsNotFetchedAgain() throws Exception {
        // A body that is not a status page makes the lookup fail with a toast.
        serve("not a status page");
        streamPlaylist();
        select(6, 0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(1, requests.get());
        // The second lookup sends no new request; the counter stays at 1. The dialog then shows
        // only the item's own title.
        select(6, 0);
        assertEquals(1, requests.get());
        assertEquals("Live", ScreenHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void sharingATrackSendsItsText() {
        select(4, 2);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String title = screen.getResources().getStringArray(res("_track_titles", "array"))[2];
        assertEquals(screen.getString(R.string.listening_to, title), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharingARemoteTrackAddsItsAddress() throws Exception {
        // Bodies starting with "RIFF" are served as audio/wav, which is enough for a remote track
        // to be fetched.
        serve("RIFF-not-really-audio");
        remotePlaylist();
        String uri = ScreenHost.field(screen, Playlist.class).getItem(0).uri;
        select(4, 0);
        // A remote track's share text includes its URI. The options share does the same once that
        // track is playing in the service.
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(uri));
        ScreenHost.rows(screen).getChildAt(0).performClick();
        host.settle();
        assertEquals(uri, host.audioService.getCurrentItem().uri);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(uri));
    }

    @Test
    public void settingEachSoundTypeMakesTheTrackTheDefault() {
        // Storage is mounted and the storage permission granted, but WRITE_SETTINGS is refused, so
        // setting a sound first asks before going to the system settings screen.
        ShadowEnvironment.setExternalStorageState("mounted");
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(1, 0);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The settings screen is opened for a result. Granting the op before delivering RESULT_OK
        // lets the screen finish setting the ringtone.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[0]));
        // Group 2 with row 1 must set types[1] (notification), and group 3 with row 2 must set
        // types[2] (alarm).
        for (int group = 2; group <= 3; group++) {
            select(group, group - 1);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
        }
        // At least one RINGTONE_SET broadcast must have been sent while the sounds were set.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(intent -> (P + "SetRingtoneService.RINGTONE_SET").equals(intent.getAction())));
    }

    @Test
    public void theRingtoneEntryNeedsAPhoneRadio() {
        assertTrue(contextMenu(0).contains(screen.getString(R.string.audio_context_menu_ringtone)));
        // With no phone radio, the ringtone entry is left out of the context menu while the alarm
        // entry stays.
        shadowOf((TelephonyManager) screen.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        String entries = contextMenu(0);
        assertFalse(entries.contains(screen.getString(R.string.audio_context_menu_ringtone)));
        assertTrue(entries.contains(screen.getString(R.string.audio_context_menu_alarm_sound)));
    }

    @Test
    public void playlistManagerExpandAndLoadBroadcastsAreActedOn() {
        Playlist before = ScreenHost.field(screen, Playlist.class);
        // refresh expands the playlist through the playlist manager, which broadcasts it. The
        // screen replaces its playlist with a new object of the same size and saves the JSON file.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        Playlist expanded = ScreenHost.field(screen, Playlist.class);
        assertTrue(expanded != before);
        assertEquals(before.size(), expanded.size());
        assertTrue(new File(screen.getFilesDir(), name + "_playlist.json").exists()
                || screen.getFileStreamPath(name + "_playlist.json").exists());

        // A LOAD sent straight to this screen's manager, with a one-day maximum age (86400000 ms),
        // must again give the screen a new playlist object and the same number of rows.
        Intent load = new Intent(P + name + ".PlaylistManager.action.LOAD").setClassName(screen, P + name + "_PlaylistManager");
        load.putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json");
        load.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        screen.startService(load);
        host.settle();
        assertTrue(ScreenHost.field(screen, Playlist.class) != expanded);
        assertEquals(before.size(), ScreenHost.rows(screen).getAdapter().getItemCount());
        // The manager's status is kept in its own preferences file under STATUS.
        assertEquals("SAVED", screen.getSharedPreferences(P + name + ".PlaylistManager", 0).getString("STATUS", null));
    }

    @Test
    public void cacheIsLoadedSyncedAndReachedFromTheContextGroups() throws Exception {
        // Startup must have sent the cache loader the screen's "<name>_cache.dat" file.
        assertTrue(host.started.stream().anyMatch(intent -> intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName())
                && (name + "_cache.dat").equals(intent.getStringExtra(P + "extra.FILENAME"))));

        String other = ScreenHost.field(screen, Playlist.class).getItem(2).uri;
        // An entry left PLAYING is reset to STOPPED when the screen is stopped and started again.
        host.cacheService.setStatus(other, CacheItem.CacheState.PLAYING);
        controller.stop().start();
        host.settle();
        assertEquals(CacheItem.CacheState.STOPPED, host.cacheService.getStatus(other));

        serve("RIFF-not-really-audio");
        remotePlaylist();
        String uri = ScreenHost.field(screen, Playlist.class).getItem(0).uri;
        select(12, 0);
        // After the download, the cached file exists and the entry is DOWNLOADED. The next context
        // action must remove that file.
        assertTrue(new File(host.cacheService.getFilePath(uri)).exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cacheService.getStatus(uri));
        select(19, 0);
        assertFalse(new File(host.cacheService.getFilePath(uri)).exists());
    }

    @Test
    public void cacheGroupsCancelPlayRestartPauseAndStopTheTrack() {
        String uri = ScreenHost.field(screen, Playlist.class).getItem(1).uri;
        // Marking track 1 as DOWNLOADING lets the cancel action send a FileDownloader CANCEL
        // intent that names its URI.
        host.cacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
        select(13, 1);
        assertTrue(host.started.stream().anyMatch(intent -> (P + "FileDownloader.action.CANCEL").equals(intent.getAction())
                && uri.equals(intent.getStringExtra(P + "extra.FROM_URI"))));

        select(14, 2);
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(host.audioService.isPlaying());
        // The seek to 30000 ms is set first, so the restart's return to position 0 shows.
        host.audioService.seekTo(30000);
        select(18, 2);
        assertEquals(0, host.audioService.getPosition());
        select(16, 2);
        assertTrue(host.audioService.isPaused());
        select(17, 2);
        assertTrue(host.audioService.isStopped());
    }

    // Navigation: each screen is reached from the app's navigation
    @Test
    public void navigationListsTheElevenScreensAndStartsOne() throws Exception {
        // The home item opens a list dialog of all screens, in the order of the classes array.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        ListView list = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String[] classes = screen.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(11, list.getAdapter().getCount());
        int chosen = 0;
        for (int i = 0; i < classes.length; i++) {
            // Stripping the package prefix from a class name leaves the screen name, whose
            // "_activity_title" string is the label expected in the list.
            assertEquals(screen.getString(ScreenHost.resource(screen, classes[i].substring(P.length()) + "_activity_title", "string")),
                    list.getAdapter().getItem(i).toString());
            // chosen starts at 0 and is tested against 0, so index 0 never stops the search. The
            // pick is the first index from 1 up that is not the screen under test: 1, or 2 when
            // the screen is classes[1].
            if (chosen == 0 && !classes[i].equals(P + name)) {
                chosen = i;
            }
        }
        shadowOf(list).performItemClick(chosen);
        Intent start = shadowOf(screen).getNextStartedActivity();
        assertEquals(classes[chosen], start.getComponent().getClassName());
        // The started intent is used to build the chosen screen, whose title must equal the label
        // clicked.
        AppCompatActivity next = (AppCompatActivity) Robolectric.buildActivity(Class.forName(classes[chosen]).asSubclass(Activity.class), start).setup().get();
        assertEquals(list.getAdapter().getItem(chosen).toString(), next.getSupportActionBar().getTitle().toString());
    }

    private int res(String suffix, String type) {
        // Resolves "<name><suffix>", so each screen reads its own arrays and strings.
        return ScreenHost.resource(screen, name + suffix, type);
    }

    private String view(int id) {
        return ScreenHost.text(screen.getWindow().getDecorView(), id);
    }

    private android.content.SharedPreferences preferences() {
        // Repeat and shuffle choices are stored in this one file, whichever screen made them.
        return screen.getSharedPreferences(P + "AudioActivity", 0);
    }

    private void select(int group, int position) {
        // The item's id is the row position and its group picks the action. The handler is called
        // directly and then settled.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    /** Long-presses a row and returns the context menu's entries. */
    private String contextMenu(int position) {
        ScreenHost.rows(screen).getChildAt(position).performLongClick();
        host.settle();
        // The context menu comes up as a framework AlertDialog. It is dismissed afterwards so that
        // the next latest dialog is not this one.
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.append(list.getAdapter().getItem(i)).append('\n');
        }
        ShadowDialog.getLatestDialog().dismiss();
        return entries.toString();
    }

    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(android.content.Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS op for this app's uid and package, which the screen checks
        // before it writes system sound settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    private void serve(String body) throws Exception {
        // Port 0 picks a free port. Every path is served the same body, and each request is
        // counted.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Bodies starting with "RIFF" are sent as audio/wav and all others as text/html.
            exchange.getResponseHeaders().add("Content-Type", body.startsWith("RIFF") ? "audio/wav" : "text/html");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private String address() {
        // The trailing slash lets callers add a path straight after it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void streamPlaylist() {
        usePlaylist(new String[] {address() + "stream"}, new String[] {"Live"}, new String[] {"stream"});
    }

    private void remotePlaylist() {
        usePlaylist(new String[] {address() + "track.wav"}, new String[] {"Remote"}, new String[] {"remote"});
    }

    private void usePlaylist(String[] files, String[] titles, String[] types) {
        // Titles serve as descriptions too. The new playlist goes straight into the screen's
        // field, without passing through the service or the manager.
        Playlist playlist = new Playlist.PlaylistBuilder(name + "/test", "test").addTracks(files, titles, titles, types).build();
        ScreenHost.setField(screen, Playlist.class, playlist);
    }
}
