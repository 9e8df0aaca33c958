/*
 * Drives the playlist manager service and the playlist builder directly, without any screen. A
 * manager is created per test, and requests go straight to its handler, so every step finishes
 * before the next assertion. Results are read back three ways: from the manager's static current
 * playlist, from its stored status, and from the broadcasts recorded on the application. The later
 * tests build playlists in memory, either from four asset tracks or from a local HTTP server, and
 * check how the cursor moves under each repeat and shuffle mode.
 */
package com.symelia.pikatperkutut.kututjuara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Package prefix shared by the manager's actions, extras and broadcasts; the per-screen name
	 * sits between it and "PlaylistManager" in actions and broadcasts but not in extras.
	 */
	private static final String PREFIX = "com.symelia.pikatperkutut.kututjuara.";
	/**
	 * File the manager saves to and loads from in the app's files directory.
	 */
	private static final String FILENAME = "Audio275456_playlist.json";

	private Application app;
	private Audio275456_PlaylistManager manager;

	@Before
	public void setUp()
	{
		// The current playlist is static on the manager and outlives a single test, so setUp
		// replaces it each time. It gets a builder that only has an id set, so no test starts from
		// a playlist left by an earlier one.
		app = RuntimeEnvironment.getApplication();
		manager = Robolectric.buildService(Audio275456_PlaylistManager.class).create().get();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio275456/playlist_759582_672437_275456";
		Audio275456_PlaylistManager.setCurrentPlaylist(builder.build());
	}

	/**
	 * Every request names the same file through the FILENAME extra, so save and load in one test
	 * hit the same file. The explicit component makes the intent match the manager.
	 */
	private Intent request(String action)
	{
		return new Intent(PREFIX + "Audio275456.PlaylistManager.action." + action, null, app, Audio275456_PlaylistManager.class)
				.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", FILENAME);
	}

	/**
	 * Returns the newest broadcast the application has sent; with none sent the list is empty and
	 * get(-1) throws.
	 */
	private Intent lastBroadcast()
	{
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/**
	 * Expansion reads the four track resource arrays by id, builds the playlist, broadcasts it
	 * and, because of SAVE_AFTER_EXPANDING, then saves it. The first broadcast is therefore the
	 * expanded one and the last is the saved one.
	 */
	private void expandAndSave()
	{
		manager.onHandleIntent(request("EXPAND")
				.putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio275456_track_files)
				.putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275456_track_titles)
				.putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275456_track_descriptions)
				.putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275456_track_types)
				.putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
	}

	/**
	 * Builds four asset tracks named track0.mp3 to track3.mp3, which also serve as titles and
	 * descriptions. With size 4 the last index is 3, which the cursor tests use for their
	 * wrap-around cases.
	 */
	private static Playlist playlist(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode)
	{
		String[] files = {"track0.mp3", "track1.mp3", "track2.mp3", "track3.mp3"};
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
		builder.repeatMode = repeatMode;
		builder.shuffleMode = shuffleMode;
		return builder.addTracks(files, files, files, new String[] {"asset", "asset", "asset", "asset"}).build();
	}

	@Test
	public void expandBroadcastsTheBuiltPlaylistThenSavesAndLoadsItFresh()
	{
		// The first recorded broadcast is the expansion and the last is the save, so both can be
		// checked after one call.
		expandAndSave();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(PREFIX + "Audio275456.PlaylistManager.broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
		Playlist expanded = Audio275456_PlaylistManager.getCurrentPlaylist();
		String[] titles = app.getResources().getStringArray(R.array.Audio275456_track_titles);
		// The expanded playlist has one item per entry of the titles array, and item 1 carries
		// titles[1].
		assertEquals(titles.length, expanded.size());
		assertEquals(titles[1], expanded.getItem(1).title);
		assertEquals(PREFIX + "Audio275456.PlaylistManager.broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
		assertTrue(new File(app.getFilesDir(), FILENAME).exists());

		// The in-memory playlist is cleared so that the load has to come from the saved file.
		// matches and hasSameOrder then compare it with the expanded one.
		Audio275456_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(request("LOAD"));
		// A file that was saved just now and loaded with no MAX_AGE extra is reported as FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio275456_PlaylistManager.getStatus(app));
		assertEquals(PREFIX + "Audio275456.PlaylistManager.broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		Playlist loaded = Audio275456_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.matches(expanded));
		assertTrue(loaded.hasSameOrder(expanded));
	}

	@Test
	public void loadPastTheMaxAgeIsStale() throws Exception
	{
		// SAVE writes whatever playlist is current, so one is set first.
		Audio275456_PlaylistManager.setCurrentPlaylist(playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
		manager.onHandleIntent(request("SAVE"));
		assertEquals(PlaylistStatus.SAVED, Audio275456_PlaylistManager.getStatus(app));
		// Sleeping 20 ms and then loading with a 5 ms maximum age makes the file at least 20 ms
		// old, which is past the limit, so the load must report STALE.
		Thread.sleep(20);
		manager.onHandleIntent(request("LOAD").putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 5L));
		assertEquals(PlaylistStatus.STALE, Audio275456_PlaylistManager.getStatus(app));
		assertEquals(PREFIX + "Audio275456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		// The reason for a failed load travels as the status enum's name in the STATUS extra.
		assertEquals("STALE", lastBroadcast().getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
	}

	@Test
	public void loadOfAMissingFileIsNotFound()
	{
		// setUp never saved anything, so the file is absent and the load reports NOT_FOUND.
		manager.onHandleIntent(request("LOAD"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio275456_PlaylistManager.getStatus(app));
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
	}

	@Test
	public void cancelStopsTheNextLoad()
	{
		// CANCEL goes through onStartCommand rather than the handler, so it is seen before the
		// queued LOAD is handled. The test expects that LOAD to end as CANCELLED_LOADING and to be
		// broadcast as ERROR.
		manager.onStartCommand(request("CANCEL"), 0, 1);
		manager.onHandleIntent(request("LOAD"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio275456_PlaylistManager.getStatus(app));
		assertEquals(PREFIX + "Audio275456.PlaylistManager.broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
	}

	@Test
	public void builderCancelledWhileFetchingGivesNoPlaylist() throws Exception
	{
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
		// Port 0 lets the system choose a free port, which is read back from the server's address
		// when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/slow.m3u", exchange -> {
			// The handler cancels the builder while addTracks is still waiting for this response,
			// so cancellation lands in the middle of the fetch. The one-line body is sent anyway,
			// and the test expects build to return null.
			builder.cancel();
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("http://127.0.0.1/a.mp3\n".getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
		try
		{
			builder.addTracks(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u"},
					new String[] {"Slow"}, new String[] {""}, new String[] {"remote"});
			assertNull(builder.build());
			assertTrue(builder.isCancelled());
		}
		finally
		{
			// Stopping with delay 0 frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void builderResolvesRemotePlaylistsIntoTheirTracks() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The m3u gives its first entry a title through #EXTINF and lists a second entry as a bare
		// relative name. The pls names one live URL with Title1.
		serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:-1,First song\nhttp://127.0.0.1/first.mp3\nsecond.mp3\n");
		serve(server, "/radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:8000/live\nTitle1=Live radio\nLength1=-1\n");
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
			// Three inputs become four tracks: the m3u adds 2, the pls adds 1 and the asset adds
			// 1. Their indices are 0 and 1 from the list, 2 from the radio and 3 for tone.wav.
			Playlist playlist = builder.addTracks(new String[] {base + "/list.m3u", base + "/radio.pls", "tone.wav"},
					new String[] {"List", "Radio", "Tone"}, new String[] {"a list", "a station", "a tone"},
					new String[] {"remote", "stream", "asset"}).build();
			assertEquals(4, playlist.size());
			assertEquals("http://127.0.0.1/first.mp3", playlist.getUri(0));
			assertEquals("First song", playlist.getItem(0).title);
			// The relative "second.mp3" is resolved against the list's own URL. With no #EXTINF
			// line it keeps the title "List" given for the entry that expanded to it.
			assertEquals(base + "/second.mp3", playlist.getUri(1));
			assertEquals("List", playlist.getItem(1).title);
			assertTrue(playlist.getItem(1).isCacheable());
			assertEquals("http://127.0.0.1:8000/live", playlist.getUri(2));
			assertEquals("Live radio", playlist.getItem(2).title);
			// The pls entry was typed "stream", so its item is a live stream.
			assertTrue(playlist.getItem(2).type.isLiveStream());
			assertTrue(playlist.getItem(3).isAsset());
			// No context serves /gone.pls, so HttpServer answers 404, and a playlist whose only
			// source fails builds to null.
			assertNull(new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] {base + "/gone.pls"},
					new String[] {"Gone"}, new String[] {""}, new String[] {"stream"}).build());
		}
		finally
		{
			server.stop(0);
		}
	}

	/**
	 * Registers a fixed UTF-8 body under the path. The length is sent in the headers, so the
	 * client reads exactly that many bytes.
	 */
	private static void serve(HttpServer server, String path, final String body)
	{
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
	}

	@Test
	public void trackEndFollowsTheRepeatModeAndManualStepsWrap()
	{
		Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		// Index 3 is the last of four tracks. A MANUAL next wraps to 0 and previous wraps back to
		// 3, whatever the repeat mode.
		off.setCurrentIndex(3);
		off.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, off.getCurrentIndex());
		off.previous();
		assertEquals(3, off.getCurrentIndex());
		// With repeat OFF, completing the last track ends playback: the index becomes -1 and there
		// is no current item.
		off.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(-1, off.getCurrentIndex());
		assertNull(off.getCurrentItem());

		Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
		one.setCurrentIndex(2);
		// ONE_TRACK repeats only on COMPLETED (it stays at 2); a MANUAL next still moves on to 3.
		one.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(2, one.getCurrentIndex());
		one.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(3, one.getCurrentIndex());

		Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
		all.setCurrentIndex(3);
		// ALL_TRACKS turns the end of the last track into a wrap to 0.
		all.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, all.getCurrentIndex());
	}

	@Test
	public void shuffleStepsThroughEveryTrackOnceThenStops()
	{
		Playlist shuffled = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
		Set<Integer> played = new HashSet<Integer>();
		// The starting index counts as played. Each of the three completions must give an index
		// not seen yet, because HashSet.add returns false on a repeat.
		played.add(shuffled.getCurrentIndex());
		for (int i = 0; i < 3; i++)
		{
			shuffled.next(Playlist.AdvanceReason.COMPLETED);
			assertTrue(played.add(shuffled.getCurrentIndex()));
		}
		// After all 4 tracks have played once with repeat OFF, the next completion ends at -1.
		shuffled.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(-1, shuffled.getCurrentIndex());
	}
}
