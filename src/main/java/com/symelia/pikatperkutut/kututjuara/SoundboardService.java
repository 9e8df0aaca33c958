/*
 * Adapts AudioService for soundboard playback. It supplies the action strings the base class asks
 * for and turns started intents into playback calls by matching their action. It also requests and
 * abandons audio focus. Playback begins in onPrepared, which marks the state Playing, updates the
 * notification and starts the player. focusState, shared with the base class, gates both
 * requesting and abandoning focus. On API 26+ the same cached AudioFocusRequest is passed to
 * abandon as to request. The track-loaded, playback-event and URL hooks are empty here.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override public final String getPlayAction() { return "com.symelia.pikatperkutut.kututjuara.soundboard.action.PLAY"; }
	@Override public final String getPauseAction() { return "com.symelia.pikatperkutut.kututjuara.soundboard.action.PAUSE"; }
	@Override public final String getStopAction() { return "com.symelia.pikatperkutut.kututjuara.soundboard.action.STOP"; }
	@Override public final String getNextAction() { return "com.symelia.pikatperkutut.kututjuara.soundboard.action.SKIP"; }
	@Override public final String getPreviousAction() { return "com.symelia.pikatperkutut.kututjuara.soundboard.action.REWIND"; }

	@Override final int getForegroundType() { return 1; }
	@Override final int getBackgroundType() { return 2; }

	@Override
	protected final void onTrackLoaded(String url, long duration)
	{
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		// MediaPlayer calls this once the source is ready, so state and notification are updated
		// only when playback can really start. For a track titled Bell the text becomes "Bell ("
		// plus the playing string plus ")".
		setPlaybackState(AudioService.PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}

	@Override protected final void onPlaybackPaused() { }
	@Override protected final void onPlaybackStopped() { }
	@Override protected final void onPlaybackCompleted() { }
	@Override protected final void onPlaybackReset() { }
	@Override protected final void onUrlChanged(String url) { }

	@Override
	final void play(Intent intent)
	{
		// Restart the current track from the beginning when it is already playing
		if(playbackState == AudioService.PlaybackState.Playing &&
			player != null && player.supports(MediaCommands.Command.SEEK_TO))
			player.seekTo(0);
		// The seek happens only when the player reports SEEK_TO support. If it doesn't, a replay
		// of a playing track goes straight to the base play.
		super.play(intent);
	}

	protected AudioFocusRequest focusRequest = null;

	@Override
	final AudioFocusRequest getFocusRequest()
	{
		// Built lazily and cached so abandonAudioFocus passes the very object requestFocus used.
		// The Builder argument is the focus gain type. This is reached only under the API 26+
		// branches below, where AudioFocusRequest exists.
		if(focusRequest == null)
			focusRequest = new AudioFocusRequest.Builder(3)
				.setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true)
				.setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(audioFocusHelper)
				.build();
		return focusRequest;
	}

	@Override
	final void requestAudioFocus()
	{
		// Returning early when focus is held keeps repeated play calls from stacking requests.
		// Without a helper there is nothing to ask.
		if(focusState == AudioService.FocusState.FOCUSED || audioFocusHelper == null) return;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// focusState changes only when the helper reports success, so a refused request leaves
			// it unfocused for a later retry.
			if(audioFocusHelper.requestFocus(getFocusRequest()))
				focusState = AudioService.FocusState.FOCUSED;
		}
		else
		{
			if(audioFocusHelper.requestFocusLegacy(3))
				focusState = AudioService.FocusState.FOCUSED;
		}
	}

	@Override
	final void abandonAudioFocus()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Focus is marked released only if it was held and the helper reports success. If
			// abandoning fails, focusState stays FOCUSED.
			if(focusState == AudioService.FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(getFocusRequest()))
				focusState = AudioService.FocusState.NO_FOCUS;
		}
		else
		{
			if(focusState == AudioService.FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocusLegacy())
				focusState = AudioService.FocusState.NO_FOCUS;
		}
	}

	/**
	 * Each bind returns a new ServiceBinder wrapping this service.
	 */
	@Override public IBinder onBind(Intent intent) { return new ServiceBinder<SoundboardService>(this); }
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent runs no action.
		if(intent != null)
		{
			final String action = intent.getAction();
			// Actions are matched by exact string, and a null or unknown action does nothing. URL,
			// PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter above.
			if("com.symelia.pikatperkutut.kututjuara.soundboard.action.PLAY".equals(action)) play(intent);
			else if("com.symelia.pikatperkutut.kututjuara.soundboard.action.PAUSE".equals(action)) pause(true);
			else if("com.symelia.pikatperkutut.kututjuara.soundboard.action.SKIP".equals(action)) skip();
			else if("com.symelia.pikatperkutut.kututjuara.soundboard.action.STOP".equals(action)) stopPlayback();
			else if("com.symelia.pikatperkutut.kututjuara.soundboard.action.REWIND".equals(action)) rewind();
			else if("com.symelia.pikatperkutut.kututjuara.soundboard.action.URL".equals(action)) playFromUrl(intent);
			else if("com.symelia.pikatperkutut.kututjuara.soundboard.action.PAUSE_IF_PLAYING".equals(action)) pauseIfPlaying();
			else if("com.symelia.pikatperkutut.kututjuara.soundboard.action.PLAY_IF_PAUSED".equals(action)) playIfPaused(intent);
		}
		// If the process is killed, the system won't recreate the service until a new start
		// request arrives.
		return START_NOT_STICKY;
	}
}
