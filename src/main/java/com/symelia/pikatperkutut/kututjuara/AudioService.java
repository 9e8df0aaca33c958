/*
 * Plays the tracks of a Playlist with one MediaPlayer at a time and reports every change as a
 * broadcast. Commands arrive as start intents or as direct calls from bound clients. load releases
 * the old player, builds a new one and prepares it asynchronously; onPrepared starts playback, and
 * onCompletion either advances the playlist or stops. playbackState changes only through
 * setPlaybackState, which mirrors it into the playlist and broadcasts it. Audio focus is requested
 * on each start and given up on stop or on a user pause.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	public enum FocusState
	{
		FOCUSED, NO_FOCUS
	}

	private static final String PREFIX = "com.symelia.pikatperkutut.kututjuara.";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * While playing, the current position is broadcast once per this many milliseconds.
	 */
	private static final int POSITION_INTERVAL_MS = 1000;

	/**
	 * Index that play uses when neither the intent nor the playlist gives a valid one; setPlaylist
	 * also uses it for auto-play.
	 */
	public int startIndex;
	PlaybackState playbackState = PlaybackState.Stopped;
	FocusState focusState = FocusState.NO_FOCUS;
	Player player;
	AudioFocusHelper audioFocusHelper;

	private Playlist playlist;
	private AudioItem currentItem = AudioItem.empty();
	private String url;
	private String nowPlayingText = "";
	private boolean autoPlay;
	private boolean resumeOnFocusGain;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself only while Playing, so a pause or stop ends the chain on its next run. Every
	 * place that posts it first removes pending copies, so only one chain runs.
	 */
	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(playbackState == PlaybackState.Playing)
			{
				broadcastPosition(getPosition());
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	static class Player extends MediaPlayer implements MediaCommands
	{
		/**
		 * load sets this to false for live streams, which makes seekTo a no-op for them.
		 */
		boolean seekable;

		@Override
		public boolean supports(Command command)
		{
			return command == Command.SEEK_TO && seekable;
		}
	}

	class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
	{
		private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		boolean requestFocus(AudioFocusRequest request)
		{
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocusLegacy(int streamType)
		{
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request)
		{
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocusLegacy()
		{
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange)
		{
			// A gain resumes only a pause that was caused by a transient loss, and it always
			// clears the flag. Any loss pauses without abandoning focus, so the later gain can
			// still arrive. A permanent AUDIOFOCUS_LOSS leaves resumeOnFocusGain false, and a loss
			// while already paused leaves the flag unchanged.
			if(focusChange == AudioManager.AUDIOFOCUS_GAIN)
			{
				focusState = FocusState.FOCUSED;
				if(resumeOnFocusGain && playbackState == PlaybackState.Paused)
					resume();
				resumeOnFocusGain = false;
			}
			else
			{
				focusState = FocusState.NO_FOCUS;
				if(playbackState == PlaybackState.Playing)
				{
					pause(false);
					resumeOnFocusGain = focusChange != AudioManager.AUDIOFOCUS_LOSS;
				}
			}
		}
	}

	public String getPlayAction() { return PREFIX + "audio.action.PLAY"; }
	public String getPauseAction() { return PREFIX + "audio.action.PAUSE"; }
	public String getStopAction() { return PREFIX + "audio.action.STOP"; }
	public String getNextAction() { return PREFIX + "audio.action.NEXT"; }
	public String getPreviousAction() { return PREFIX + "audio.action.PREVIOUS"; }

	/**
	 * Both return PlayerType.STREAM's ordinal. setPlaybackState picks the first for Playing or
	 * Preparing and the second for any other state.
	 */
	int getForegroundType() { return PlayerType.STREAM.ordinal(); }
	int getBackgroundType() { return PlayerType.STREAM.ordinal(); }

	/**
	 * Empty hooks for subclasses. onTrackLoaded gets the URL and duration once the player is
	 * prepared, onUrlChanged runs on every load before the player is built, and onPlaybackReset
	 * runs each time an existing player is released.
	 */
	protected void onTrackLoaded(String url, long duration) { }
	protected void onPlaybackPaused() { }
	protected void onPlaybackStopped() { }
	protected void onPlaybackCompleted() { }
	protected void onPlaybackReset() { }
	protected void onUrlChanged(String url) { }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Built here because its AudioManager comes from getSystemService, which needs the
		// service's context.
		audioFocusHelper = new AudioFocusHelper();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(getPlayAction().equals(action)) play(intent);
			else if(getPauseAction().equals(action)) pause(true);
			else if(getStopAction().equals(action)) stopPlayback();
			else if(getNextAction().equals(action)) skip();
			else if(getPreviousAction().equals(action)) rewind();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		stopPlayback();
		super.onDestroy();
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Auto-play happens only if setAutoPlay(true) was called first, nothing is playing, and
		// startIndex is valid for the new playlist.
		if(autoPlay && playbackState == PlaybackState.Stopped && playlist != null && playlist.isValidIndex(startIndex))
			loadTrack(startIndex);
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if(playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getState()
	{
		return playbackState;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	public boolean hasTrack()
	{
		// Preparing is excluded, so position, duration and seeking all wait until the player is
		// prepared.
		return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
	}

	public boolean isStreaming()
	{
		return currentItem.type.isLiveStream();
	}

	public int getPosition()
	{
		return hasTrack() ? player.getCurrentPosition() : 0;
	}

	public int getDuration()
	{
		// MediaPlayer reports -1 when the duration is unknown, as for live streams, and the clamp
		// turns that into 0.
		return hasTrack() ? Math.max(player.getDuration(), 0) : 0;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	String getTrackTitle()
	{
		// Falls back to the loaded source when the title is null or empty.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : url;
	}

	public void seekTo(int position)
	{
		if(hasTrack() && player.supports(MediaCommands.Command.SEEK_TO))
		{
			player.seekTo(position);
			// The requested position is broadcast at once, without waiting for the seek to
			// complete.
			broadcastPosition(position);
		}
	}

	void setPlaybackState(PlaybackState state)
	{
		playbackState = state;
		if(playlist != null)
			playlist.playerState = state;
		final Intent intent = broadcastIntent("STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", state.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE",
			state == PlaybackState.Playing || state == PlaybackState.Preparing ? getForegroundType() : getBackgroundType());
		sendBroadcast(intent);
	}

	void play(Intent intent)
	{
		if(playlist == null || playlist.size() == 0)
			return;
		// The index is TRACK_INDEX if valid, else the playlist's current index, else startIndex.
		// With no extra and current index 2, the index is 2. If that item matches currentItem, a
		// paused track resumes, a stopped one reloads, and a playing or preparing one is left
		// alone; a different item always loads.
		int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
		if(!playlist.isValidIndex(index))
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
		if(!playlist.isValidIndex(index))
			return;
		final boolean sameTrack = index == playlist.getCurrentIndex() && AudioItem.areSame(playlist.getItem(index), currentItem);
		if(sameTrack && playbackState == PlaybackState.Paused)
			resume();
		else if(!sameTrack || playbackState == PlaybackState.Stopped)
			loadTrack(index);
	}

	void playFromUrl(Intent intent)
	{
		if(intent.getDataString() == null)
			return;
		// The item comes from AudioItem.empty, so it is a seekable FILE track, and the playlist
		// index is not changed. onCompletion therefore advances the playlist only if the
		// playlist's current item matches this one.
		final AudioItem item = AudioItem.empty();
		item.uri = intent.getDataString();
		load(item, item.uri);
	}

	void playIfPaused(Intent intent)
	{
		if(playbackState == PlaybackState.Paused)
			play(intent);
	}

	void pauseIfPlaying()
	{
		pause(true);
	}

	/**
	 * abandonFocus is false when pausing for a focus loss, so the focus listener stays registered;
	 * stopForeground(true) also removes the playback notification.
	 */
	void pause(boolean abandonFocus)
	{
		if(playbackState != PlaybackState.Playing)
			return;
		player.pause();
		setPlaybackState(PlaybackState.Paused);
		stopForeground(true);
		onPlaybackPaused();
		if(abandonFocus)
			abandonAudioFocus();
	}

	void skip()
	{
		if(playlist == null || playlist.size() == 0)
			return;
		playlist.next(Playlist.AdvanceReason.MANUAL);
		loadTrack(playlist.getCurrentIndex());
	}

	void rewind()
	{
		if(playlist == null || playlist.size() == 0)
			return;
		playlist.previous();
		loadTrack(playlist.getCurrentIndex());
	}

	void stopPlayback()
	{
		// Each step releases only what is still held, so repeated calls change nothing further.
		// The Stopped broadcast and onPlaybackStopped happen only on an actual change of state.
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		stopForeground(true);
		abandonAudioFocus();
		if(playbackState != PlaybackState.Stopped)
		{
			setPlaybackState(PlaybackState.Stopped);
			onPlaybackStopped();
		}
	}

	void startPlayback()
	{
		// player.start runs whether or not focus was granted; focusState only records a grant.
		requestAudioFocus();
		player.start();
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
	}

	private void resume()
	{
		// The state is set before startPlayback, so the position updater's first run sees Playing;
		// updateNotification puts the service in the foreground.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		onTrackLoaded(url, mediaPlayer.getDuration());
		resume();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		handler.removeCallbacks(positionUpdater);
		onPlaybackCompleted();
		// Advances only if the finished item is still the playlist's current item; if next leaves
		// no valid index, playback stops.
		if(playlist != null && AudioItem.areSame(playlist.getCurrentItem(), currentItem))
		{
			playlist.next(Playlist.AdvanceReason.COMPLETED);
			if(playlist.isValidIndex(playlist.getCurrentIndex()))
			{
				loadTrack(playlist.getCurrentIndex());
				return;
			}
		}
		stopPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		reportError("MediaPlayer error " + what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void loadTrack(int index)
	{
		playlist.setCurrentIndex(index);
		final AudioItem item = playlist.getItem(index);
		// Asset URIs are taken relative to playlist.folder when it is set, so folder "music" and
		// uri "a.mp3" give "music/a.mp3".
		if(item.isAsset())
			load(item, playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri);
		else
			load(item, item.uri);
	}

	private void load(AudioItem item, String source)
	{
		// The old player is released first. The item, source and text are then set and announced,
		// and only after that does the state become Preparing and the new player start preparing.
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		currentItem = item;
		url = source;
		onUrlChanged(source);
		nowPlayingText = getTrackTitle();
		player = new Player();
		player.seekable = !item.type.isLiveStream();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			player.setAudioAttributes(getAudioAttributes());
		else
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		sendBroadcast(broadcastIntent("TRACK_CHANGED"));
		final Intent textIntent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
		sendBroadcast(textIntent);
		setPlaybackState(PlaybackState.Preparing);
		try
		{
			if(item.isAsset())
			{
				// Assets are read through a descriptor with an offset and a length; the descriptor
				// can be closed once setDataSource returns.
				final AssetFileDescriptor fd = getAssets().openFd(source);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else
				player.setDataSource(source);
			player.prepareAsync();
		}
		catch(IOException | RuntimeException e)
		{
			// Any setup failure stops playback and broadcasts ERROR with the exception message, or
			// with the source when there is no message.
			reportError(e.getMessage() != null ? e.getMessage() : source);
		}
	}

	private void releasePlayer()
	{
		if(player != null)
		{
			player.release();
			player = null;
			// Runs only when a player existed, so onPlaybackReset marks a real release.
			onPlaybackReset();
		}
	}

	private void reportError(String message)
	{
		// Stopping first means receivers see the Stopped state before the ERROR broadcast.
		stopPlayback();
		final Intent intent = broadcastIntent("ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private void broadcastPosition(int position)
	{
		final Intent intent = broadcastIntent("POSITION_CHANGED");
		intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
		sendBroadcast(intent);
	}

	private Intent broadcastIntent(String name)
	{
		final Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	AudioFocusRequest getFocusRequest()
	{
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
			.setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(audioFocusHelper).build();
	}

	void requestAudioFocus()
	{
		// API 26 and up use an AudioFocusRequest; older versions use the legacy call with the
		// helper as listener.
		if(focusState == FocusState.FOCUSED)
			return;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.requestFocus(getFocusRequest())
			: audioFocusHelper.requestFocusLegacy(AudioManager.STREAM_MUSIC))
			focusState = FocusState.FOCUSED;
	}

	void abandonAudioFocus()
	{
		// focusState returns to NO_FOCUS only when the system reports the abandon as granted.
		if(focusState == FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
			? audioFocusHelper.abandonFocus(getFocusRequest()) : audioFocusHelper.abandonFocusLegacy()))
			focusState = FocusState.NO_FOCUS;
	}

	void updateNotification(String text)
	{
		// On API 26 and up the channel is created on every call; creating an existing channel
		// again leaves it in place.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
			.setContentText(text).setOngoing(true);
		if(launch != null)
			builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		startForeground(NOTIFICATION_ID, builder.build());
	}
}
