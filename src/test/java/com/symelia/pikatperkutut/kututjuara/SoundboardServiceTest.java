/*
 * These tests drive SoundboardService by passing action intents to onStartCommand, then idling the
 * main looper so any work posted by the service runs before the assertions. setUp makes every
 * media source report the duration AudioServiceTest.TRACK_MS with no preparation delay. It also
 * loads a three-track asset playlist through AudioServiceTest helpers, so tests can check play
 * states, audio focus, the notification text, track order and URL playback.
 */
package com.symelia.pikatperkutut.kututjuara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
	private static final String ACTION = "com.symelia.pikatperkutut.kututjuara.soundboard.action.";

	private SoundboardService service;

	@Before
	public void setUp()
	{
		// The second MediaInfo argument is a preparation delay of 0, so each player is ready as
		// soon as the looper idles.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AudioServiceTest.TRACK_MS, 0));
		// Only onCreate runs here; every start command comes through send().
		service = Robolectric.buildService(SoundboardService.class).create().get();
		service.setPlaylist(AudioServiceTest.assetPlaylist("ASSET", "ASSET", "ASSET"));
	}

	private void send(String action)
	{
		send(new Intent(ACTION + action));
	}

	private void send(Intent intent)
	{
		service.onStartCommand(intent, 0, 1);
		// Runs everything queued on the main looper, so state changes posted by the service are
		// visible to the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void answersEachIntent()
	{
		send("PLAY");
		assertTrue(service.isPlaying());
		assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
		assertTrue(shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString().startsWith("Low ("));

		send("PAUSE_IF_PLAYING");
		assertTrue(service.isPaused());
		// Repeating a conditional action in the state it already produced must leave that state
		// unchanged.
		send("PAUSE_IF_PLAYING");
		assertTrue(service.isPaused());
		send("PLAY_IF_PAUSED");
		assertTrue(service.isPlaying());
		send("PLAY_IF_PAUSED");
		assertTrue(service.isPlaying());

		send("SKIP");
		assertEquals("Mid", service.getCurrentItem().title);
		send("REWIND");
		assertEquals("Low", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		send("PAUSE");
		assertTrue(service.isPaused());
		// Pausing gives up audio focus, not just playback.
		assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);

		send("STOP");
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());

		// The URL action carries its address as the intent data, and the new current item keeps
		// that exact string as its uri.
		send(new Intent(ACTION + "URL", Uri.parse("file:///sdcard/sound.mp3")));
		assertTrue(service.isPlaying());
		assertEquals("file:///sdcard/sound.mp3", service.getCurrentItem().uri);
	}

	@Test
	public void playWhilePlayingRestartsTheTrack()
	{
		send("PLAY");
		AudioServiceTest.idleFor(60);
		assertEquals(60, service.getPosition());
		// A second PLAY while playing starts the track again from position 0 instead of being
		// ignored.
		send("PLAY");
		assertEquals(0, service.getPosition());
		assertTrue(service.isPlaying());
	}
}
