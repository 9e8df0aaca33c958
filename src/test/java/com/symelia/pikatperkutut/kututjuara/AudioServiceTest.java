/*
 * Robolectric tests of the playback service on a three-track playlist. They cover playing,
 * pausing, seeking and stopping, moving on at track end under each repeat and shuffle mode, live
 * streams that cannot seek, and missing assets. Every media source is faked as a 100 ms track, so
 * advancing the main looper's clock by TRACK_MS finishes one track. Commands go straight to
 * onStartCommand, and results are read from the service state and its broadcasts.
 */
package com.symelia.pikatperkutut.kututjuara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	static final String PREFIX = "com.symelia.pikatperkutut.kututjuara.";
	/**
	 * Reported duration of every fake track in milliseconds, so idleFor(TRACK_MS) reaches
	 * completion.
	 */
	static final int TRACK_MS = 100;

	private Application app;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		// Every data source reports TRACK_MS duration and zero preparation delay, so preparing
		// finishes as soon as the looper runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		app = RuntimeEnvironment.getApplication();
		// The real service instance is reached through the binder's serviceRef, giving tests
		// direct access to its fields such as player and focusState.
		service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class).create().get().onBind(null)).serviceRef.get();
		playlist = assetPlaylist("ASSET", "ASSET", "ASSET");
		service.setPlaylist(playlist);
	}

	/**
	 * Builds tracks Low, Mid and High from the tone assets with empty descriptions. The given
	 * types are applied per track, so three are expected.
	 */
	static Playlist assetPlaylist(String... types)
	{
		Playlist playlist = new Playlist.PlaylistBuilder("test", "Test")
			.addTracks(new String[] {"tone_low.wav", "tone_mid.wav", "tone_high.wav"}, new String[] {"Low", "Mid", "High"},
				new String[] {"", "", ""}, types).build();
		return playlist;
	}

	static void idleFor(int ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void start(String action, int index)
	{
		// Sends a command with the track index, then idles the main looper so preparing and
		// playback start before the caller checks.
		service.onStartCommand(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects the chosen extra of every matching broadcast as text, in send order, and asserts
	 * each has the default category. A null extra records "" so only the count matters.
	 */
	private List<String> broadcasts(String name, String extra)
	{
		List<String> values = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if ((PREFIX + "broadcast." + name).equals(intent.getAction()))
			{
				assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
				values.add(extra == null ? "" : String.valueOf(intent.getExtras().get(PREFIX + "extra." + extra)));
			}
		}
		return values;
	}

	@Test
	public void playsTheAssetTrackAndShowsTheNotification()
	{
		start(service.getPlayAction(), 0);

		assertTrue(service.isPlaying());
		assertTrue(service.player.isPlaying());
		assertEquals("Low", service.getNowPlayingText());
		assertEquals(TRACK_MS, service.getDuration());
		assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
		// The first play passes through Preparing before Playing.
		assertEquals("[Preparing, Playing]", broadcasts("STATE_CHANGED", "STATE").toString());
		assertEquals("[Low]", broadcasts("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
		assertEquals(1, broadcasts("TRACK_CHANGED", null).size());
		assertTrue(shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString().startsWith("Low"));
		// Advancing one second lets the periodic position updates fire at least once.
		idleFor(1000);
		assertFalse(broadcasts("POSITION_CHANGED", "SEEK_POSITION").isEmpty());
	}

	@Test
	public void pausesResumesSeeksAndStops()
	{
		start(service.getPlayAction(), 0);
		start(service.getPauseAction(), 0);
		assertTrue(service.isPaused());
		assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
		assertFalse(service.player.isPlaying());
		// Pausing leaves the foreground state, so no foreground notification remains.
		assertNull(shadowOf(service).getLastForegroundNotification());

		service.seekTo(50);
		// Idling for zero time runs only the tasks already due, which delivers the seek's position
		// broadcast.
		idleFor(0);
		assertEquals(50, service.getPosition());
		List<String> positions = broadcasts("POSITION_CHANGED", "SEEK_POSITION");
		assertEquals("50", positions.get(positions.size() - 1));

		start(service.getPlayAction(), 0);
		assertTrue(service.player.isPlaying());
		assertEquals(50, service.getPosition());

		start(service.getStopAction(), 0);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
		// Resuming from pause goes straight to Playing without another Preparing.
		assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", broadcasts("STATE_CHANGED", "STATE").toString());
	}

	@Test
	public void completionFollowsTheRepeatMode()
	{
		// Starting at track 1, one track length moves play on to track 2. With the default repeat
		// mode the end of the last track stops playback, and the index is back at 0, so the next
		// play starts Low.
		start(service.getPlayAction(), 1);
		idleFor(TRACK_MS);
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		idleFor(TRACK_MS);
		assertTrue(service.isStopped());
		start(service.getPlayAction(), playlist.getCurrentIndex());
		assertEquals("Low", service.getCurrentItem().title);

		// With ALL_TRACKS, finishing track 2 wraps to track 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		start(service.getPlayAction(), 2);
		idleFor(TRACK_MS);
		assertEquals("Low", service.getCurrentItem().title);

		// ONE_TRACK replays Low at its end and keeps playing.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		idleFor(TRACK_MS);
		assertEquals("Low", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffledCompletionPlaysEveryTrackOnceBeforeRepeating()
	{
		// The mode is set before shuffle() is called, then all tracks repeat.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		start(service.getPlayAction(), 0);
		List<String> played = new ArrayList<String>();
		for (int i = 0; i < 3; i++)
		{
			played.add(service.getCurrentItem().title);
			idleFor(TRACK_MS);
		}
		// Three completions visit three different titles, and the test then expects Low as the
		// current track.
		assertEquals(3, new HashSet<String>(played).size());
		assertEquals("Low", service.getCurrentItem().title);
	}

	@Test
	public void aLiveStreamPlaysByItsAddressWithoutSeeking() throws Exception
	{
		// Length 0 sends a chunked response, and closing at once leaves it empty. The server only
		// needs to answer the stream request.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/stream", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		server.start();
		try
		{
			String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			service.setPlaylist(assetPlaylist("STREAM", "STREAM", "STREAM"));
			// The stream address replaces the asset name, so the player is given a URL data
			// source.
			service.getPlaylist().getItem(0).uri = address;
			start(service.getPlayAction(), 0);
			assertEquals(DataSource.toDataSource(address), shadowOf(service.player).getDataSource());
			assertTrue(service.isStreaming());
			// The seek is ignored for a stream: the player reports no SEEK_TO support and the
			// position stays 0.
			service.seekTo(50);
			assertFalse(service.player.supports(MediaCommands.Command.SEEK_TO));
			assertEquals(0, service.getPosition());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void aMissingAssetBroadcastsAnError()
	{
		// Points track 0 at an asset that does not exist.
		playlist.getItem(0).uri = "missing.wav";
		start(service.getPlayAction(), 0);
		assertTrue(service.isStopped());
		assertEquals(1, broadcasts("ERROR", "ERROR_MESSAGE").size());
		assertNotNull(broadcasts("ERROR", "ERROR_MESSAGE").get(0));
		// String.valueOf turns a null message into "null", so this check catches an error
		// broadcast sent without a message.
		assertNotEquals("null", broadcasts("ERROR", "ERROR_MESSAGE").get(0));
	}
}
