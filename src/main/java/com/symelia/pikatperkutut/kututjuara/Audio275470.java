/*
 * An Android activity that lists a playlist of audio tracks, drives playback through a bound
 * AudioService and tracks downloads through a bound AudioCacheService. The playlist comes either
 * straight from resource arrays or, when those arrays describe an expandable list, from
 * Audio275470_PlaylistManager. That manager is started with LOAD, EXPAND or SAVE intents and
 * answers with broadcasts; PlaylistManagerReceiver turns those into a new playlist, which
 * attachPlaylistToService hands to the audio service. Service bindings and the three broadcast
 * receivers are set up in onStart and released in onStop, so audioService and audioCacheService
 * can be null and most callbacks check them first. Shuffle and repeat modes persist in a
 * shared-preferences file and are applied to both the local and the service playlist. Long-press
 * actions either run a storage and write-settings permission chain before starting
 * SetRingtoneService, or open managed dialog 3 (fetching) and then dialog 2 (showing) for track
 * info.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the transport buttons and the adapter callbacks for row taps
 * and row long-presses, so PlaylistAdapter is constructed with this activity as both listeners in
 * refreshAdapter.
 */
public class Audio275470 extends AndromoActivity implements View.OnClickListener,PlaylistAdapter.OnItemClickListener,PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * The three receivers are created and registered in onStart and unregistered and set back to
	 * null in onStop; a null value means "not registered", which is how onStart avoids registering
	 * twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Started each time the cache service connects and cancelled in onStop; its onPostExecute
	 * redraws the list only if a cache entry changed.
	 */
	private CacheStatusTask cacheStatusTask;

	/**
	 * Delegates to the static checker shared by every instance of this activity, with the fixed
	 * key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return sharedState.isReachable(this,"material");
	}
	

	/**
	 * Inflated once in onCreateDialog for dialog 2 and filled in onPrepareDialog;
	 * onSaveInstanceState reads the scroll offset of its scrollview while the dialog is showing.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scrollview; saved on rotation, restored in onCreate and
	 * applied after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are filled by showTrackInfo, written to and read back from the
	 * saved-state bundle, and rendered by onPrepareDialog, which hides any section whose string is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It must be set before showDialog(3), because
	 * onPrepareDialog reads it to decide what to fetch; it is cleared when results arrive, on
	 * cancel or on destroy, and is saved as a Parcelable so a fetch can resume after recreation.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored; the Stopped and now-playing handlers compare it with the no_track
	 * string.
	 */
	private String statusText;
	/**
	 * The background fetch currently running for dialog 3; the progress dialog's cancel listener
	 * and onDestroy cancel it through this reference.
	 */
	TrackInfoLoader metadataTask;
	/**
	 * Compared by isNewBadUrl: a live stream whose URI equals this value skips the page fetch and
	 * shows empty metadata. Saved under the key "LastBad7Html"; volatile makes a write on one
	 * thread visible to reads on another.
	 */
	volatile String lastBadUrl;
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio275470_activity_title);

	}
		
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Colour given by onToolbarSwatchReady and used as the music controls' background.
	 */
	private int toolbarColor;
	 
	private static boolean firstRun = true;
	/**
	 * Static, so the parent check in isParentReachable uses one checker for every instance of this
	 * activity.
	 */
	private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();

	/**
	 * The playlist shown in the list. It is replaced by the manager's playlist on LOADED or
	 * EXPANDED broadcasts, and by the service's own instance when the two match on connect, so
	 * both sides then change the same object.
	 */
	private Playlist playlist;

	/**
	 * Rebinds the seek bar to the service state. It looks the bar up again on each call because
	 * onStop nulls the field. The bar is enabled only while the service is bound and playing this
	 * playlist; max is the track duration, and a position or duration of -1 is shown as 0:00.
	 * While the service is playing, it starts the one-second progressUpdater chain.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// trackTitleView is null before the first lookup, after onStop and after
					// playTrackAt clears it; only then is the title fetched from the service, and
					// setTrackTitle then caches the view so later refreshes skip this.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Starts the self-reposting progressUpdater; each run posts the next one
						// only while the service still reports playing.
						seekBar.postDelayed(progressUpdater,1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on every call. Only user drags act: the
				// service seeks only when it plays this playlist, but the current-time label
				// follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar,int progress,boolean fromTouch)
					{
						if (fromTouch)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{}
				});

				// Reached only when audioService is non-null, so the button state follows the
				// service's own playing flag, narrowed again to this playlist inside
				// updatePlayPauseButtons.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// No service, or the service is playing another playlist: the bar stays visible
				// but cannot be dragged.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Package-private helpers that reset single pieces of the track-info state; showTrackInfo and
	 * the progress dialog's cancel listener clear the same fields inline.
	 */
	void clearTrackInfoTask()
	{
		metadataTask = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	void clearTrackInfoItem()
	{
		pendingInfoItem = null;
	}

	/**
	 * Receives the result of a track-info fetch. A null metadata means failure: it posts a
	 * ToastRunnable and leaves the dialogs alone. Otherwise it posts to the handler, which was
	 * created with the activity, so the progress dialog is removed and the info dialog shown on
	 * the UI thread. metadataTask and pendingInfoItem are cleared first, so a later save of
	 * instance state does not restart the fetch.
	 */
	void showTrackInfo(final AudioItem item,final ShoutcastMetadata metadata)
	{
		metadataTask = null;
		pendingInfoItem = null;
		if (handler != null && metadata == null)
		{
			handler.post(new ToastRunnable(this));
		}
		else if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String newline = System.getProperty("line.separator");

					// An identity check against the empty() sentinel: the known-bad-URL path
					// passes exactly that object, so it gets the plain title and no listener
					// statistics.
					if (metadata != null && metadata != ShoutcastMetadata.empty())
					{
						if (metadata.getSongTitle().length() > 0)
						{
							// For an item titled "Radio" and a song title "Tune", the dialog title
							// becomes "Radio", two line separators, then "Tune"; an empty song
							// title leaves just "Radio".
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						StringBuilder shoutcastBuilder = new StringBuilder();
						// A status of 0 reads as offline; any other value reads as online.
						shoutcastBuilder.append((metadata.status != 0 ? Audio275470.this
								.getString(R.string.metadata_status_online) : Audio275470.this.getString(R.string.metadata_status_offline))).append(newline)
								.append(Audio275470.this.getString(R.string.metadata_current_listeners,metadata.currentListeners,metadata.uniqueListeners)).append(newline)
								.append(Audio275470.this.getString(R.string.metadata_peak_listeners,metadata.peakListeners)).append(newline)
								.append(Audio275470.this.getString(R.string.metadata_max_listeners,metadata.maxListeners)).append(newline)
								.append(Audio275470.this.getString(R.string.metadata_bitrate,metadata.bitrate));
						// Five lines in fixed order: status, current and unique listeners, peak,
						// maximum, bitrate.
						trackInfoShoutcast = shoutcastBuilder.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream metadata carries no artist, album or year, so these are blanked and
					// onPrepareDialog hides those three sections.
					trackInfoArtist = ""; 
					trackInfoAlbum = ""; 
					trackInfoYear = ""; 

					trackInfoDescription = item.description;
					// A fresh result starts at the top of the dialog instead of keeping the
					// previous item's scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * True from showTrackInfo until the info dialog's OK or cancel; saved across recreation, and
	 * while set onCreate loads the saved playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * True only for a fresh creation (no saved state). The first of refreshAdapter or the service
	 * connection to see both a playlist and a service consumes it and may start track 0.
	 */
	private boolean refreshPending;

	@Override
	protected void onUserLeaveHint()
	{
	}

	private int lastRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Views below are looked up lazily with findViewById and cached; onStop drops trackTitleView
	 * and seekBar so the next use looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView timeTotalView;
	private TextView timeCurrentView;

	private TextView trackTitleView;

	private SeekBar seekBar;

	/**
	 * Sets the total-time label, looking the view up on first use; a layout without that view is
	 * skipped silently.
	 */
	private void setTotalTime(String totalTime)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(currentTime);
		}
	}

	/**
	 * Records the text in statusText before touching the view, so the value survives a missing
	 * view and gets saved in onSaveInstanceState.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * -1 means not yet resolved; onCreate resolves it once, and the share actions use it to fall
	 * back to the station name.
	 */
	int appLabelId = -1;

	/**
	 * Present only while needRefreshAction is true; its expanded action view is the busy indicator
	 * for playlist expansion.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the busy indicator made before the options menu existed;
	 * onCreateOptionsMenu honours it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only then,
	 * and the value is saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Returns "audio_event": the literal is lower-cased and suffixed. Callers discard the result.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private boolean retainingInstance;

	/**
	 * Expands the refresh item's action view if the menu is already built; otherwise it defers by
	 * setting startProgressWhenReady.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the indicator and clears the deferred request as well, so a menu built later does
	 * not start an indicator for work that has already finished.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Whether the track resources need expanding by the playlist manager. It selects the manager
	 * path over a direct build in onCreate, and enables saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Every key written here is read back in onCreate, not in onRestoreInstanceState. The pending
	 * item is written only when a fetch is in flight, so its absence on restore means none was.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo",pendingInfoItem);
		}
		
		outState.putString("LastBad7Html",lastBadUrl);

		outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing; otherwise the
		// TrackInfoScrollY key is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",trackInfoTitle);
		outState.putString("TrackInfoAlbum",trackInfoAlbum);
		outState.putString("TrackInfoArtist",trackInfoArtist);
		outState.putString("TrackInfoYear",trackInfoYear);
		outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		outState.putString("TrackInfoDescription",trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);

		outState.putString("StatusText",statusText);
	}

	/**
	 * Adds nothing to the superclass; all fields are restored from the same bundle in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Runs on every showDialog call, unlike onCreateDialog. Dialog 2 is filled from the trackInfo*
	 * fields; preparing dialog 3, the progress dialog, is what starts the background fetch.
	 */
	@Override
	protected void onPrepareDialog(int id,Dialog dialog)
	{
		super.onPrepareDialog(id,dialog);

		switch (id)
		{
			case 2:
			{
				// trackInfoView exists only after onCreateDialog(2), and the fields are rendered
				// only while showingTrackInfo says the dialog is meant to be up.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleView.setText(trackInfoTitle);
						}
						else
						{
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist, album, year, stream-info and description sections all follow one
					// pattern: with text, the heading, divider line and text are shown; with null
					// or empty text, all three are GONE.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							 artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The saved scroll is applied in a posted runnable so it runs after
							// the new text is laid out; before layout the ScrollView has no
							// measured content to scroll to.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0,trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							 descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Starts the fetch for pendingInfoItem. For a live stream, HtmlFetchTask reads the
			// stream's page, unless the URI equals lastBadUrl, in which case empty metadata is
			// shown at once. Other items use AssetInfoTask for bundled assets and
			// MetadataFetchTask for URIs, and each result returns through a callback to
			// showTrackInfo.
			case 3:
			{
				final AudioItem item = pendingInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewBadUrl(item.uri))
						{
							pendingInfoItem = item;
							HtmlFetchTask task = new HtmlFetchTask(new StreamLoadCallback(this,item));
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item,ShoutcastMetadata.empty());
						}
					}
					else
					{
						pendingInfoItem = item;
						TrackInfoListener metadataResponse = new ShowTrackInfoCallback(this,item);
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(metadataResponse);
							metadataTask = task;

							try
							{
								String fileName = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// With folder "audio" and URI "a.mp3" the asset path is
								// "audio/a.mp3"; a null or empty folder leaves just "a.mp3".
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

								// openFd throws if the asset cannot be opened; the catch then
								// clears the pending state and posts ShowTrackInfoRunnable for the
								// item instead of running the task.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								metadataTask = null;
								pendingInfoItem = null;

								if (handler != null)
								{
									handler.post(new ShowTrackInfoRunnable(this,item));
								}
							}
						}
						else
						{
							MetadataFetchTask task = new MetadataFetchTask(metadataResponse);
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else if (handler != null)
				{
					// With no pending item (for example after a restore without a fetch) the
					// progress dialog is removed. The removal is posted because this code runs
					// while showDialog is still preparing that same dialog.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * Wires the controls, restores state from the bundle, then chooses a playlist source. If the
	 * manager is idle, an expandable playlist is loaded from its saved JSON file, and any other is
	 * built from the resource arrays and shown immediately. If the manager is already busy, only
	 * the flags are set and its broadcast supplies the playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		setToolbarTitle(R.string.Audio275470_activity_title);

		// Music Player
		ViewStub musicViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicViewStub != null)
		{
			musicViewStub.setLayoutResource(R.layout.music_controls);
			// With -1 (View.NO_ID) the inflated controls keep the id from their own layout file
			// rather than taking a new one.
			musicViewStub.setInflatedId(-1);
			View musicControlsView = musicViewStub.inflate();
			if (musicControlsView == null)
			{
				musicViewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// No null check: the content layout must contain the recycler, or these calls throw.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; a recreated activity starts again at -1 and resolves it
		// here.
		if (appLabelId == -1)
		{
			appLabelId = AppUtils.getAppLabelId(this);
		}

		boolean restoringTrackInfo;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Info counts as being restored when a fetch was pending or the info dialog was open;
			// either case requests a playlist load with a maximum age of 0.
			restoringTrackInfo = pendingInfoItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

			 statusText = savedInstanceState.getString("StatusText");
			 if (statusText != null)
			 {
				 setTrackTitle(statusText);
			 }

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");


			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Only a fresh start may auto-play; a recreated activity leaves playback as the service
		// has it.
		refreshPending = (savedInstanceState == null);

		if (!Audio275470_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,R.array.Audio275470_track_types,R.array.Audio275470_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is 0 when track info is showing or being restored, otherwise 24
				// * 60 * 60 * 1000 = 86,400,000 ms, one day.
				startPlaylistLoad(showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id is given in expandPlaylist, so a built playlist and an expanded one
				// carry one identity.
				builder.id = "Audio275470/playlist_759582_672437_275470";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,R.array.Audio275470_track_files,R.array.Audio275470_track_titles,R.array.Audio275470_track_descriptions,R.array.Audio275470_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();

				this.playlist = tracksBuilder.build();

				refreshAdapter();
			}
		}
		else
		{
			// A saved bundle already restored these two flags; only a fresh start recomputes them
			// while the manager is busy.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,R.array.Audio275470_track_types,R.array.Audio275470_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the manager is mid-expansion, the busy indicator is shown (or deferred until the
			// menu exists).
			if (Audio275470_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation time.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		 // -1 asks applyColorTheme for the toolbar theme's own text colour; onToolbarSwatchReady
		 // may apply another colour later.
		 applyColorTheme(-1);
	}

	/**
	 * Placeholder values until applyColorTheme, called at the end of onCreate, assigns
	 * theme-derived colours.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * A colour of -1 takes the toolbar theme's text colour, or keeps the previous value if the
	 * theme attribute does not resolve; any other value is used as given. The inactive colour is
	 * derived from the active one, or equals it without a theme. Buttons and times get the active
	 * tint; shuffle and repeat get inactive until the indicator methods retint them.
	 */
	private void applyColorTheme(int statusBarColor)
	{
		if (statusBarColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeResource(this,R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this,toolbarTheme));
			}
		}
		else
		{
			activeColor = statusBarColor;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeResource(this,R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this,toolbarTheme),activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start inactive here; updateShuffleIndicator and updateRepeatIndicator
		// switch them to activeColor when a mode is on.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Builds the menu: share is pinned to the action bar with its icon when shareAsAction is set,
	 * or removed otherwise. Refresh is kept only for expandable playlists, and there it picks up a
	 * busy indicator requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,menu);

		if (shareAsAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Holding the refresh item lets show and hide requests made before or after menu creation
		// reach the same item.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater,menu,false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; this runs each
	 * time the menu is shown, so toggles made with the buttons are reflected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleSubmenu != null)
		{
			SubMenu subMenu = shuffleSubmenu.getSubMenu();
			if (subMenu != null)
			{
				MenuItem menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
		if (repeatSubmenu != null)
		{
			SubMenu subMenu = repeatSubmenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int menuItemId = 0;

				switch (repeatMode)
				{
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat entries are consumed only when a playlist exists. Shuffle entries apply the mode but
	 * leave consumed false, so the superclass also receives them. Menu changes pass a null toast
	 * text, so only the button toggles show a toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean consumed = false;
		switch (id)
		{
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF,null);

					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);

					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);

					consumed = true;
				}
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			}
			// The entry always answers with the no-current-track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			case R.id.refresh:
			{
				// Saves the scroll position and current track before the list is rebuilt by
				// expansion.
				savePlaybackPosition();

				// If refreshing list, expand it.
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				consumed = true;
				break;
			}
			// The share text is built from the service's now-playing text when it has a track,
			// plus the item URI for a remote item. Without one, the playlist's current item is
			// described. If the text is still empty, the station name is used. For example,
			// now-playing "Tune" on a remote item gives the listening_to text for "Tune", a space,
			// then the URI.
			case R.id.share:
			{
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to,trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeItem(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,AppUtils.getStationName(this,appLabelId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT,shareText);

				startActivity(sendIntent);

				consumed = true;
				break;
			}
			default:
			{
				break;
			}
		}
		return consumed ? true : super.onOptionsItemSelected(item);
	}
	
	/**
	 * Stored preferences take priority, defaulting to SEQUENTIAL when nothing is stored. valueOf
	 * throws for an unrecognised stored name. The playlist, service and SEQUENTIAL fallbacks apply
	 * only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity",Context.MODE_PRIVATE);
		if (prefs != null)
		{
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Mirrors getShuffleMode with the REPEAT_MODE key and OFF as default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity",Context.MODE_PRIVATE);
		if (prefs != null)
		{
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name()));
		}
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}
	
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Stores the first fully visible row ("listIndex"), which refreshAdapter scrolls back to, plus
	 * the playlist's player state and current index. It needs layoutManager, so nothing is saved
	 * before onCreate sets it. commit writes synchronously.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION (nothing fully visible, for example an empty list) is stored as row 0.
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
			{
				firstVisibleItemPosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex",firstVisibleItemPosition);

					if (playlist != null)
					{
						prefsEditor.putString("playerState",playlist.playerState.name());
						prefsEditor.putInt("currentTrack",playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when the service is bound and its playlist matches the shown one; most transport
	 * actions and broadcast handling are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Play hands the shown playlist to the service and starts its play action at the playlist's
	 * current index (0 with no playlist), with player type 0. Prev and next go to the service when
	 * it plays this playlist; otherwise they only move the local selection and redraw. Shuffle
	 * toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
					intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX",playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE",0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays another playlist, stepping only moves the highlighted row
				// here; nothing starts playing.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio275470.this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio275470.this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles from whatever mode is stored; any value other than SEQUENTIAL counts as
				// on.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();

				switch (currentRepeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playback is true and the service
	 * plays this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playback)
	{
		boolean playing = playback && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Accepts only the three RingtoneManager types that setAsSound receives; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		String result;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				result = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				result = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				result = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return result;
	}

	/**
	 * Request code and row held across the permission dialogs and the settings screen, with -1
	 * meaning none. Codes 1, 2 and 3 stand for ringtone, notification and alarm, the same numbers
	 * as the context-menu groups.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Checks, in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * telephony when setting a ringtone. Each failure shows its own toast. On success the work is
	 * handed to SetRingtoneService with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int position,int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getSoundTypeName(soundType)),Toast.LENGTH_LONG).show();
					}
					else if ((!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this,SetRingtoneService.class);
						intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_ITEM",item);
						intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
						intent.putExtra("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_TYPE",soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(soundType)),Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before API 23 (M) there is no runtime grant for system settings, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * Records the pending request, then asks for storage permission, with a confirm dialog first
	 * when the platform wants a rationale; the grant arrives in onRequestPermissionsResult. If the
	 * permission is already held, the sound is set at once and the pending state is cleared.
	 */
	private void requestStoragePermission(int requestCode,int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Yes button clicked
								ActivityCompat.requestPermissions(Audio275470.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),listener,cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestCode);
			}
		}
		else
		{
			// Codes other than 1, 2 and 3 do nothing here but still clear the pending state.
			switch (requestCode)
			{
				case 1:
				{
					setAsSound(position,RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsSound(position,RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsSound(position,RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}
	
	/**
	 * Records the pending request and asks for confirmation; on OK it opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult continues
	 * with the storage step.
	 */
	private void requestWriteSettingsPermission(int requestCode,int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Yes button clicked
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.symelia.pikatperkutut.kututjuara"));
						startActivityForResult(intent,50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),listener,cancelListener);
	}
	
	/**
	 * Uses the pending row saved before the request, because the permission callback carries only
	 * the request code. Both pending values are cleared afterwards, whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition,RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition,RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}
	
	/**
	 * For request 50 the grant is judged by calling canWriteSettings again, not from resultCode;
	 * if granted, the chain continues with the storage permission for the same row.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent intent)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					// permission granted
					if (pendingRequestCode != -1 && pendingPosition != -1)
					{
						requestStoragePermission(pendingRequestCode,pendingPosition);
					}
				}
				else
				{
					// permission denied
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
			}
			default:
			{
				break;
			}
		}

		super.onActivityResult(requestCode,resultCode,intent);
	}

	/**
	 * Context-menu items encode the row in the item id and the action in the group id.
	 * onItemContextMenu adds groups 1, 2, 3, 4 and 6; groups 11 to 19 are handled here as well.
	 * Groups 1 to 3 check write-settings access before storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean consumed = false;

		// -1 is never a row, so such items go straight to the superclass.
		if (id != -1)
		{
			int position = id;
			switch (item.getGroupId())
			{
				case 1:
				{
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(1,position);
						}
						else
						{
							requestWriteSettingsPermission(1,position);
						}
					}
					consumed = true;
					break;
				}
				case 2:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2,position);
						}
						else
						{
							requestWriteSettingsPermission(2,position);
						}
					}
					consumed = true;
					break;
				}
				case 3:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3,position);
						}
						else
						{
							requestWriteSettingsPermission(3,position);
						}
					}
					consumed = true;
					break;
				}
				// Shares a description of the chosen row; an item or playlist that cannot be read
				// shows a toast and nothing is sent.
				case 4:
				{
					Intent sendIntent = null;

					if (shareAllowed)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String msg = describeItem(audioItem);
								if (msg.length() == 0)
								{
									msg = getString(R.string.listening_to,AppUtils.getStationName(this,appLabelId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT,msg);
							}
							else
							{
								Toast.makeText(Audio275470.this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio275470.this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					consumed = true;
					break;
				}
				// Setting pendingInfoItem before showDialog(3) matters: preparing that dialog
				// reads it to start the fetch.
				case 6:
				{
					// Track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							boolean live = audioItem.type.isLiveStream();

							pendingInfoItem = audioItem;
							showDialog(3);
						}
					}
					consumed = true;
					break;
				}
				// Only cacheable, non-live items download; the bound cache service is called
				// directly, otherwise a DOWNLOAD intent starts AudioCacheService. Group 11 sets
				// autoplay, group 12 does not.
				case 11:
				{
					// Download and play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri,false,true);
							}
							else
							{
								Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
								intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI",audioItem.uri);
								intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY",true);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					consumed = true;
					break;
				}
				case 12:
				{
					// Download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri,false,false);
							}
							else
							{
								Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
								intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI",audioItem.uri);
								intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.AUTOPLAY",false);
								startService(intent);
							}
						}
					}
					consumed = true;
					break;
				}
				case 13:
				{
					// Cancel download
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					consumed = true;
					break;
				}
				case 14:
				{
					playTrackAt(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					consumed = true;
					break;
				}
				case 15:
				{
					// Play now
					playTrackAt(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					consumed = true;
					break;
				}
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing; any other row is ignored.
				case 16:
				{
					// Pause
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
							startService(intent);
						}
					}
					consumed = true;
					break;
				}
				case 17:
				{
					// Stop playing
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
							startService(intent);
						}
					}
					consumed = true;
					break;
				}
				// Resets the row's stored offset to 0. If it is the current track the service also
				// seeks to 0. The list is redrawn only if something changed.
				case 18:
				{
					// Offset to now
					if (audioService != null && playlist != null)
					{
						boolean changed = false;

						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setOffset(playlist.getUri(position),0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setOffset(playlist.getUri(position),0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					consumed = true;
					break;
				}
				// Removes the row's cached file, directly through the bound service or with a
				// DELETE intent when it is not bound.
				case 19:
				{
					// Delete from device
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
								intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.FROM_URI",audioItem.uri);
								startService(intent);
							}
						}
					}

					consumed = true;
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
		}

		return consumed ? true : super.onContextItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saving here means the scroll row and current track survive even when the activity is killed
	 * after pausing.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackPosition();

		retainingInstance = false;
	}

	/**
	 * Sets retainingInstance before the superclass builds the retained object; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable playlists, the manager's stored status decides what to do: EXPANDED triggers
	 * a fresh expansion, SAVED a load with a one-day maximum age; other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus status = Audio275470_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Managed dialogs: 2 shows track info in an inflated view, and 3 is the indeterminate progress
	 * dialog shown while a fetch runs. Cancelling 3 cancels the task and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{
			// Both ways of closing the info dialog clear showingTrackInfo, so a later rotation
			// does not reopen it.
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				result = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				result = dialog;
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancellation does nothing when no task is tracked; removeDialog discards
						// the dialog, so the next showDialog(3) builds it again.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingInfoItem = null;

							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				result = super.onCreateDialog(id);
				break;
			}
		}

		return result;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The first argument is used as a colour: unless it is -1, it becomes the music controls'
	 * background. The swatch goes to applyColorTheme, where -1 again
	 * means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor,int swatch)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(swatch);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed(); 
	}


	/**
	 * Binds AudioService with its START action unless already bound or a bind is in flight, binds
	 * the cache service, registers the three receivers, then refreshes the seek bar. Without a
	 * service this leaves the bar disabled until the connection callback calls updateSeekBar
	 * again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested stops a second bindService call while the first connection is still
		// pending; onStop clears both flags.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.audio.action.START",null,this,AudioService.class);
			intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE",0);

			bindService(intent,playerConnection,BIND_AUTO_CREATE);
		}
		if (!audioCacheBound)
		{
			bindService(new Intent(this,AudioCacheService.class),audioCacheConnection,BIND_AUTO_CREATE);
		}

		// Listen for audio service broadcasts
		if (audioServiceReceiver == null)
		{
			// The filter takes the service's five broadcasts; AudioServiceReceiver ignores them
			// unless the service plays this playlist.
			IntentFilter filter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver,filter);
			}
		}

		// Listen for ringtone service broadcasts
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver,filter);
			}
		}

		// Listen for playlist manager broadcasts
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver,filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * On connect the service comes from the binder. The seek bar is refreshed and the blink timer
	 * started if paused. The playlists are merged: a non-empty matching service playlist replaces
	 * the local object and the adapter, while an empty or missing one receives the local playlist.
	 * A pending fresh start may then play track 0, and the indicators are refreshed.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			// See if we need to merge playlists
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				
				// A non-empty service playlist that does not match is left alone; the local list
				// keeps showing its own tracks.
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					// Adopting the service's instance means the current index and shuffle order
					// changed by the service are what the list shows.
					if (playlist.matches(audioPlaylist))
					{
						playlist = audioPlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Auto-play happens when the service is stopped, or paused on another playlist; a
				// paused matching playlist is left paused.
				if (refreshPending)
				{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					{
						playTrackAt(0);
					}
					refreshPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache scan,
	 * unbinds both services, unregisters the receivers and drops cached views. After this,
	 * audioService keeps its last value but serviceBound is false.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio275470_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioCacheBound)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling these forces fresh lookups on the next start, and makes the progressUpdater
		// chain stop at its seekBar null check.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Cancels any running info fetch, so no result arrives for a destroyed activity, and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingInfoItem = null;
		
		audioService = null;
	}

	/**
	 * The playlist object goes to the manager through its static setter; the intent carries only
	 * the file name, so the setter must be called before startService.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.action.SAVE",null,this,Audio275470_PlaylistManager.class);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME","Audio275470_playlist.json");

		Audio275470_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Creates the adapter on first use and swaps the playlist later, scrolls to the row saved by
	 * savePlaybackPosition, then takes the pending fresh-start auto-play if the service is already
	 * bound.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				RecyclerView.Adapter adapter = new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_audio275470);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// The scroll target is read from the activity-private preferences written by
			// savePlaybackPosition; it defaults to row 0.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex",0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			if (refreshPending && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist. Callers assign the field playlist
		// before calling, so the isSame check compares the service's list with the new one. A
		// matching but different service list passes its current track index to the new list; a
		// non-matching one returns early.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.sync();
				if (!servicePlaylist.isSame(playlist))
				{
					// A service on a playlist that does not match the new one is left alone. The
					// early return also skips setPlaylist and the startIndex reset.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// The service playlist's own index is trusted only if its item agrees with the
					// service's current item; otherwise the item is looked up in the new list,
					// first as an item and then by URI.
					int itemIndex = servicePlaylist.getCurrentIndex();
					if ((itemIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(itemIndex),audioService.getCurrentItem())))
					{
						AudioItem targetItem = audioService.getCurrentItem();
						if (targetItem != null)
						{
							itemIndex = newPlaylist.indexOf(targetItem);

							if (itemIndex == -1)
							{
								itemIndex = newPlaylist.indexOf(targetItem.uri);
							}
						}
						else
						{
							itemIndex = -1;
						}
					}

					// An index of -1, or any index the new list cannot hold, leaves the new list's
					// current index unchanged.
					if (newPlaylist.isValidIndex(itemIndex))
					{
						newPlaylist.setCurrentIndex(itemIndex);
					}
				}
				// Copies the service's playback state into the new playlist whenever the service
				// had one, so the list shows the same play or pause state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * On connect, the cache service is asked to load its data file, and a new CacheStatusTask then
	 * reconciles cache states with the playlist. Disconnect clears the bound flag and
	 * trackInfoLoader.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			audioCacheBound = true;

			audioCacheService.queueLoad("Audio275470_cache.dat");
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = Audio275470.this;
			cacheStatusTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioCacheBound = false;
			trackInfoLoader = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the ringtone service's two result actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();
			if (!"com.symelia.pikatperkutut.kututjuara.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.symelia.pikatperkutut.kututjuara.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's current
	 * playlist with the stored modes, attach it to the service and refresh the list; LOADED also
	 * saves it again and refreshes the seek bar. NOT_LOADED falls back to expanding. ERROR with
	 * ERROR_EXPANDING hides the busy indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();

			if ("com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or its playlist matches the old local one, and in that case the new
				// list is pushed to the service again.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded playlist arrives through the manager's static getter, not the intent;
				// a null result leaves the current list in place.
				Playlist loadedPlaylist = Audio275470_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);

					refreshAdapter();

					// In case they were changed in the Intent
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// Make sure blinking currentTime goes back to on
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load leads to rebuilding the list from the resource arrays through
				// expansion.
				expandPlaylist();
			}
			else if ("com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio275470_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);

					refreshAdapter();

					// In case they were changed in the Intent
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Expansion has finished, so the busy indicator started by expandPlaylist is
				// collapsed, even when no playlist came back.
				hideRefreshAction();
			}
			else if ("com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws if the status string names no PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * True from the connection callback until onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart binds at most once per
	 * start.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy; it is left set after
	 * onStop unbinds.
	 */
	private AudioService audioService;
	/**
	 * The four allowed flags and shareAsAction are fixed to true in this class; they gate the
	 * context-menu entries and their handlers.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareAsAction = true;
	private CacheLoader trackInfoLoader;

	/**
	 * Selects the row in the playlist, then starts the service's play action at that position,
	 * provided the adapter has an item there and a service is bound. If not yet bound, the same
	 * intent is used to bind; otherwise the seek bar is refreshed right away.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? adapter.getItem(position) : null;
		if (currentItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
			intent.putExtra("com.symelia.pikatperkutut.kututjuara.extra.TRACK_INDEX",position);

			startService(intent);

			// Clearing the cached view makes the next updateSeekBar take the title from the
			// service.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent,playerConnection,BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED updates
	 * seek bar, buttons, blink timer and title, then redraws the list. POSITION_CHANGED moves the
	 * seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the error message as the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();

			boolean samePlaylist = isPlayingCurrentPlaylist();

			if (samePlaylist)
			{
				if ("com.symelia.pikatperkutut.kututjuara.broadcast.STATE_CHANGED".equals(action))
				{
					String status = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.STATE");
					intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.PLAYER_TYPE",0);

					// valueOf throws if the STATE extra is missing or names no PlaybackState
					// constant.
					switch (AudioService.PlaybackState.valueOf(status))
					{
						case Stopped:
						{
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");

							updatePlayPauseButtons(false);

							if (blinkTimer != null && timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							// On stop the title is blanked unless it already shows the no-track
							// text.
							if (Audio275470.this.statusText != null && !Audio275470.this.statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}

							break;
						}
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if (blinkTimer != null && timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							break;
						}
						case Playing:
						{

							updateSeekBar();

							updatePlayPauseButtons(true);

							if (blinkTimer != null && timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused:
						{
							updatePlayPauseButtons(false);

							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
							break;
						}
						default:
						{
							break;
						}
					}

					// Update playlist adapter so the current row is highlighted
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.symelia.pikatperkutut.kututjuara.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// A missing SEEK_POSITION extra is read as 0; the update is skipped while
						// seekBar is null after onStop.
						int currentPosition = intent.getIntExtra("com.symelia.pikatperkutut.kututjuara.extra.SEEK_POSITION",0);
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
				}
				else if ("com.symelia.pikatperkutut.kututjuara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty text becomes the no-track text; while stopped, any other text is
					// blanked unless the title already shows the no-track text.
					String title = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.NOW_PLAYING_TEXT");
					if (title == null || title.length() == 0)
					{
						title = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (Audio275470.this.statusText != null && !Audio275470.this.statusText.equals(getString(R.string.no_track)))
							{
								title = "";
							}
						}
					}
					setTrackTitle(title);
				}
				else if ("com.symelia.pikatperkutut.kututjuara.broadcast.TRACK_CHANGED".equals(action))
				{
					// Nothing to do
				}
				else if ("com.symelia.pikatperkutut.kututjuara.broadcast.ERROR".equals(action))
				{
					// Only a non-null error message replaces the title.
					String title = intent.getStringExtra("com.symelia.pikatperkutut.kututjuara.extra.ERROR_MESSAGE");

					if (title != null)
					{
						setTrackTitle(title);
					}
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that reconciles the cache service's entries. Files missing
	 * from disk are marked unavailable, queued downloads are started when auto-download is on, and
	 * playing or streaming marks are moved to the real current track. It reads the activity's
	 * fields from the worker thread through the activity reference, and returns whether anything
	 * changed.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * Assigned by the cache connection callback before execute; doInBackground dereferences it
		 * without a null check.
		 */
		Audio275470 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changedStatus = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// The existence check on cached files runs only when cleanup is enabled.
				boolean checkCachedFiles = CacheSettings.isCleanupEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();

				if (activity.audioService != null)
				{
					// Playing this playlist?
					boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					// When the service plays another playlist, comparisons are made against
					// AudioItem.empty(), and the per-track status updates below are skipped anyway
					// because currentPlaylist is false.
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);

							if (activity.audioCacheService.contains(fromUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.available)
								{
									boolean fileMissing = checkCachedFiles;
									// Marked missing only when cleanup is enabled and the URI is
									// empty or no file exists at the cache service's path for it.
									fileMissing = fileMissing && (!(activity.audioCacheService != null && fromUri != null && fromUri.length() > 0 && (new File(activity.audioCacheService.getFilePath(fromUri)).exists())));
									if (fileMissing)
									{
										activity.audioCacheService.setAvailable(fromUri,false);
										changedStatus = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries download only with auto-download on; otherwise,
								// an entry marked playing or streaming is reset to STOPPED unless
								// it is the current track of the playlist being played.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Kick off queued downloads
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri,false,false);
									}
								}
								else
								{
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									{
										if (!currentPlaylist || !currentTrack)
										{
											activity.audioCacheService.setStatus(fromUri,CacheItem.CacheState.STOPPED);
											changedStatus = true;
										}
									}
								}
							}

							// Current playlist and current track?
							if (currentPlaylist && currentTrack)
							{
								// The current track's entry copies the service state: STREAMING or
								// PLAYING while playing, PAUSED while paused; a stopped service
								// leaves it unchanged.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(fromUri,CacheItem.CacheState.STREAMING);
										changedStatus = true;
									}
									else
									{
										activity.audioCacheService.setStatus(fromUri,CacheItem.CacheState.PLAYING);
										changedStatus = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(fromUri,CacheItem.CacheState.PAUSED);
									changedStatus = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player service only the missing-file check runs.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;

							if (activity.audioCacheService.contains(fromUri) && activity.audioCacheService.getItem(fromUri).available)
							{
								boolean fileMissing = checkCachedFiles;
								fileMissing = fileMissing && (!(activity.audioCacheService != null && fromUri != null && fromUri.length() > 0 && (new File(activity.audioCacheService.getFilePath(fromUri)).exists())));
								if (fileMissing)
								{
									activity.audioCacheService.setAvailable(fromUri,false);
									changedStatus = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
			}

			// The Boolean tells onPostExecute whether any cache entry changed.
			return new Boolean(changedStatus);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the list only if the scan changed something, was not cancelled, and the recycler
		 * still exists.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean booleanResult = (Boolean)result;

			if (!isCancelled() && booleanResult && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
	 * the answer comes back as a LOADED or NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.action.LOAD",null,this,Audio275470_PlaylistManager.class);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME","Audio275470_playlist.json");
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
		startService(intent);
	}

	/**
	 * Seeds the manager, through its static setter, with an empty playlist carrying this
	 * activity's id, modes and owner class. The intent then supplies the four resource arrays, the
	 * file name and the save-after-expanding flag. The busy indicator stays up until an EXPANDED
	 * or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.symelia.pikatperkutut.kututjuara.Audio275470.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio275470_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio275470/playlist_759582_672437_275470";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// Must be set before startService, because the intent itself carries no playlist.
		Audio275470_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILES_RES_ID",R.array.Audio275470_track_files);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio275470_track_titles);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio275470_track_descriptions);
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio275470_track_types);

		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.FILENAME","Audio275470_playlist.json");
		intent.putExtra("com.symelia.pikatperkutut.kututjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);

		startService(intent);

		showRefreshAction();
	}

	// region OnItemClickListener, OnItemContextMenuListener Interfaces (PlaylistAdapter Callbacks)
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0)
		{
			playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Each entry uses its action as group id and the row as item id, which onContextItemSelected
	 * decodes. An invalid row adds no entries. A row whose item is null gets the generic header
	 * and no info entry.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu,int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with telephony, matching the check in
			// setAsSound.
			if (ringtoneAllowed && hasCellularPhone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	// endregion
	
	// Whether the stream at this address is not the one whose page last failed to load
	private boolean isNewBadUrl(String fromUri)
	{
		// A null URI counts as not new, so such a stream's page is never fetched.
		return fromUri != null && !fromUri.equals(lastBadUrl);
	}
	
	/**
	 * For title "Tune", artist "Band", year "2001" and no album, the result is "Tune (Band,
	 * 2001)". A remote item appends a space and its URI, and an item without a title uses its URI
	 * alone. The text is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			String itemName = item.title;
			if (itemName != null && itemName.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					result = itemName + " (";
					if (hasArtist)
					{
						result += artist;

						if (hasAlbum)
						{
							result += ", " + album;
						}
						if (hasYear)
						{
							result += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						result += album;

						if (hasYear)
						{
							result += ", " + year;
						}
					}
					else if (hasYear)
					{
						result += year;
					}
					result += ")";
				}
				else
				{
					result = itemName;
				}

				if (item.isRemote())
				{
					if (result.length() > 0)
					{
						result += " ";
					}
					result += item.uri;
				}
			}
			else
			{
				String fromUri = item.uri;
				if (fromUri != null && fromUri.length() > 0)
				{
					result = item.uri;
				}
			}
		}

		return getString(R.string.listening_to,result);
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by the button constant; dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,DialogInterface.OnClickListener listener,DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,listener).setNegativeButton(android.R.string.cancel,listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * One Toast is reused, so each new message replaces the text of the same toast.
	 */
	private Toast toast = null;
	
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Sets the mode on the local playlist and shuffles it when turning shuffle on, then applies
	 * the mode to the service's playlist. The indicator is updated, the mode is stored under
	 * PLAYLIST_MODE, and a toast is shown only when text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,String text)
	{
		Playlist playlist = this.playlist;
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when hasSameOrder reports it does not
				// already follow this list's order.
				boolean sameAsCurrent = playlist != null ? audioPlaylist.hasSameOrder(playlist) : false;

				if (!sameAsCurrent)
				{
					audioPlaylist.shuffle();
				}
			}
		}

		// Update UI
		updateShuffleIndicator(shuffleMode);

		// Stored in the same preferences file that getShuffleMode reads, so the choice is kept
		// across restarts.
		SharedPreferences shuffleModePrefs = this.getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity",Context.MODE_PRIVATE);
		if (shuffleModePrefs != null)
		{
			SharedPreferences.Editor prefsEditor = shuffleModePrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE",shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value reset
	 * the shuffle icon and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service, then to the local playlist, updates the indicator and
	 * stores it under REPEAT_MODE; the toast appears only for button toggles, which pass text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,String text)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}


		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Update UI
		updateRepeatIndicator(repeatMode);

		SharedPreferences repeatModePrefs = this.getSharedPreferences("com.symelia.pikatperkutut.kututjuara.AudioActivity",Context.MODE_PRIVATE);
		if (repeatModePrefs != null)
		{
			SharedPreferences.Editor prefsEditor = repeatModePrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE",repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with activeColor,
	 * OFF and any other value with inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Check whether the device has telephony.
	 * 
	 * @return true unless the phone type is none
	 */
	private boolean hasCellularPhone()
	{
		boolean result = false;

		// A missing TelephonyManager counts as a phone, so the method returns true.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// If the phone type is not none, this is a cell phone.
		result = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return result;
	}

	/**
	 * Toggled by the blink runnable on each tick; it decides whether the next tick shows or hides
	 * the current time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that constructed it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and time once a second and reposts itself while playing; the chain
	 * ends once seekBar is null or playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater,1000);
					}
				}
			}
		}
	};

	// Blink timer to toggle visibility of current time
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Alternates the current-time label between visible and invisible on each tick; the state
		// handlers stop the timer and make the label visible again when playback is not paused.
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Set by audioCacheConnection; the context-menu actions use the bound service when present and
	 * fall back to intents for AudioCacheService otherwise.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
}
