/*
 * Holds an ordered list of AudioItems, a current index, and repeat and shuffle modes. next and
 * previous move through either the natural order or a stored shuffled permutation. PlaylistBuilder
 * gathers raw entries and builds a Playlist from them, fetching and expanding remote .m3u/.pls
 * entries into individual tracks. PlaylistLoader saves a Playlist's core fields and tracks as JSON
 * in an app-private file and rebuilds one from it. Every path that fills tracks goes through
 * addAll, which resets the current index and reshuffles when needed.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}

	public enum PlaylistSource
	{
		AUTOMATIC
	}

	public String id;
	public String name;
	public String folder;
	public PlaylistSource source;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String annotation, artwork, author, baseUrl, category, count, createdAt, creator, description, expiryDate, expiryMessage, genre, icon, iconName;
	public String image, imageUri, imageUrl, info, items, ownerId, sortOrder, subtitle, timestamp, totalTracks, type, updatedAt, version;

	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	/**
	 * A permutation of track indexes. It is used only in SHUFFLE mode, and only while its length
	 * still equals the track count.
	 */
	private int[] order;
	/**
	 * -1 means no current track, for example after playback ran off the end with repeat OFF.
	 */
	private int currentIndex = -1;

	Playlist()
	{
	}

	public static void sync()
	{
	}

	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);

		// Only pairs up to the shorter array are checked; extra entries in the longer array are
		// ignored.
		for (int i = 0; i < Math.min(types.length, files.length); i++)
		{
			if (PlaylistBuilder.isExpandableEntry(files[i], types[i]))
			{
				return true;
			}
		}
		return false;
	}

	public int size()
	{
		return tracks.size();
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < tracks.size());
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// An out-of-range index is ignored and the previous current index is kept.
		if (isValidIndex(index))
		{
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && (index == currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < tracks.size(); i++)
		{
			// Returns the first match found by isSameAs, so duplicates after it are never
			// reported.
			if (tracks.get(i).isSameAs(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri)
	{
		for (int i = 0; i < tracks.size(); i++)
		{
			// A null uri never matches and gives -1.
			if ((uri != null) && uri.equals(tracks.get(i).uri))
			{
				return i;
			}
		}
		return -1;
	}

	public boolean matches(Playlist other)
	{
		// A playlist with a null id matches nothing, not even itself.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	public boolean isSame(Object other)
	{
		return this == other;
	}

	public boolean hasSameOrder(Playlist other)
	{
		// Compares the effective play orders first, so two lists holding the same tracks differ if
		// one is shuffled and the other is not, or if their shuffles differ.
		if ((other == null) || (other.size() != size()) || !Arrays.equals(playOrder(), other.playOrder()))
		{
			return false;
		}
		for (int i = 0; i < tracks.size(); i++)
		{
			if (!AudioItem.areSame(tracks.get(i), other.tracks.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	public void shuffle()
	{
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < tracks.size(); i++)
		{
			indexes.add(i);
		}
		// The current track is moved to the front so that shuffling does not jump away from it:
		// tracks 0..3, current 2, shuffled [3,2,0,1] becomes [2,3,0,1].
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex))
		{
			indexes.remove(Integer.valueOf(currentIndex));
			indexes.add(0, currentIndex);
		}
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++)
		{
			order[i] = indexes.get(i);
		}
	}

	public void next(AdvanceReason reason)
	{
		// When a track completes in ONE_TRACK mode, the current index is left unchanged so the
		// same track plays again; a MANUAL advance still moves on.
		if (tracks.isEmpty() || ((reason != AdvanceReason.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)))
		{
			return;
		}
		int[] playOrder = playOrder();
		// With no current track, positionOf gives -1, so position 0 starts from the first track in
		// play order.
		int position = positionOf(playOrder, currentIndex) + 1;

		if (position >= playOrder.length)
		{
			// Running off the end stops only for an automatic advance with repeat OFF. A manual
			// advance, or ALL_TRACKS, wraps to the start: order [2,0,1] with current 1 goes back
			// to 2.
			if ((reason != AdvanceReason.MANUAL) && (repeatMode == RepeatMode.OFF))
			{
				currentIndex = -1;
				return;
			}
			position = 0;
		}
		currentIndex = playOrder[position];
	}

	public void previous()
	{
		if (tracks.isEmpty())
		{
			return;
		}
		int[] playOrder = playOrder();
		// From the first track, or with no current track (-1 - 1 = -2), this wraps to the last
		// track in play order.
		int position = positionOf(playOrder, currentIndex) - 1;
		currentIndex = playOrder[(position < 0) ? (playOrder.length - 1) : position];
	}

	private int[] playOrder()
	{
		// A stale shuffle left over from an earlier track count falls back to the natural order
		// 0..n-1.
		if ((shuffleMode == ShuffleMode.SHUFFLE) && (order != null) && (order.length == tracks.size()))
		{
			return order;
		}
		int[] sequence = new int[tracks.size()];
		for (int i = 0; i < sequence.length; i++)
		{
			sequence[i] = i;
		}
		return sequence;
	}

	private static int positionOf(int[] playOrder, int index)
	{
		for (int i = 0; i < playOrder.length; i++)
		{
			if (playOrder[i] == index)
			{
				return i;
			}
		}
		return -1;
	}

	private void addAll(List<AudioItem> items)
	{
		tracks.addAll(items);
		// Any earlier current track is discarded: it becomes the first track, or -1 if the list is
		// empty. Only then is the list reshuffled, so that track stays first.
		currentIndex = tracks.isEmpty() ? -1 : 0;
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			shuffle();
		}
	}

	/**
	 * Collects [file, title, description, type] entries and turns them into a Playlist in build.
	 * cancel can be called while build runs, and build then returns null.
	 */
	public static class PlaylistBuilder
	{
		public String id;
		public String name;
		public PlaylistSource source;
		public String ownerClassName;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public String annotation, artwork, author, baseUrl, category, count, createdAt, creator, description, expiryDate, expiryMessage, genre, icon, iconName;
		public String image, imageUri, imageUrl, info, items, ownerId, sortOrder, subtitle, timestamp, totalTracks, type, updatedAt, version;

		/**
		 * Matches PLS lines such as "File1=..." or "title12=...", case-insensitive, capturing the
		 * key, the number and the value.
		 */
		private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

		private final List<String[]> entries = new ArrayList<String[]>();
		/**
		 * These flags are volatile so that a cancel from another thread is seen by the build and
		 * expand loops.
		 */
		private volatile boolean running;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/**
		 * titles, descriptions and types must each be at least as long as files, or an
		 * ArrayIndexOutOfBoundsException is thrown.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			for (int i = 0; i < files.length; i++)
			{
				entries.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
			}
			return this;
		}

		public boolean isPending()
		{
			return !running && !finished && !cancelled;
		}

		public boolean isRunning()
		{
			return running;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public Playlist build()
		{
			running = true;
			try
			{
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (String[] entry : entries)
				{
					// A type name that is not an AudioItem.TrackType constant throws
					// IllegalArgumentException out of build, and that exception is not caught.
					AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(entry[3].trim().toUpperCase(Locale.US));
					if (cancelled)
					{
						break;
					}
					if (isExpandableEntry(entry[0], entry[3]))
					{
						// One playlist-file entry can add many tracks, or none if the file lists
						// no URIs.
						items.addAll(expand(entry[0], entry[1], entry[2], trackType));
					}
					else
					{
						items.add(new AudioItem(entry[0], entry[1], entry[2], trackType));
					}
				}
				if (cancelled)
				{
					// Partial results are thrown away once cancelled, including results from a
					// cancel that arrived during the last expand.
					return null;
				}
				Playlist playlist = new Playlist();
				playlist.id = id;
				playlist.name = name;
				playlist.source = source;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				playlist.annotation = annotation;
				playlist.artwork = artwork;
				playlist.author = author;
				playlist.baseUrl = baseUrl;
				playlist.category = category;
				playlist.count = count;
				playlist.createdAt = createdAt;
				playlist.creator = creator;
				playlist.description = description;
				playlist.expiryDate = expiryDate;
				playlist.expiryMessage = expiryMessage;
				playlist.genre = genre;
				playlist.icon = icon;
				playlist.iconName = iconName;
				playlist.image = image;
				playlist.imageUri = imageUri;
				playlist.imageUrl = imageUrl;
				playlist.info = info;
				playlist.items = this.items;
				playlist.ownerId = ownerId;
				playlist.sortOrder = sortOrder;
				playlist.subtitle = subtitle;
				playlist.timestamp = timestamp;
				playlist.totalTracks = totalTracks;
				playlist.type = type;
				playlist.updatedAt = updatedAt;
				playlist.version = version;
				// addAll runs after shuffleMode is copied, so a SHUFFLE builder produces a
				// shuffled order that starts at track 0.
				playlist.addAll(items);
				return playlist;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
			finally
			{
				// finished is set even on failure or cancellation, so isPending stays false
				// afterwards.
				running = false;
				finished = true;
			}
		}

		static boolean isExpandableEntry(String file, String trackType)
		{
			String kind = trackType.trim().toUpperCase(Locale.US);
			String path = file.toLowerCase(Locale.US);
			int query = path.indexOf('?');
			if (query >= 0)
			{
				path = path.substring(0, query);
			}
			// Only REMOTE and STREAM entries ending in .m3u or .pls are expanded; local playlist
			// files are kept as single items.
			return (kind.equals(AudioItem.TrackType.REMOTE.name()) || kind.equals(AudioItem.TrackType.STREAM.name())) && (path.endsWith(".m3u") || path.endsWith(".pls"));
		}

		private List<AudioItem> expand(String address, String title, String description, AudioItem.TrackType trackType) throws IOException
		{
			List<AudioItem> items = new ArrayList<AudioItem>();
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				List<String> uris = new ArrayList<String>();
				List<String> titles = new ArrayList<String>();
				String pendingTitle = null;
				String line;
				while (((line = reader.readLine()) != null) && !cancelled)
				{
					line = line.trim();
					Matcher entry = PLS_ENTRY.matcher(line);
					if (entry.matches())
					{
						// PLS entries are placed at their number minus one, so "Title2" may arrive
						// before "File2". "File0" maps to -1 and is dropped by setAt. A number too
						// large for an int throws NumberFormatException.
						setAt("file".equalsIgnoreCase(entry.group(1)) ? uris : titles, Integer.parseInt(entry.group(2)) - 1, entry.group(3).trim());
					}
					else if (line.toUpperCase(Locale.US).startsWith("#EXTINF:") && (line.indexOf(',') >= 0))
					{
						// An M3U #EXTINF title is held until the next URI line and then attached
						// to that URI.
						pendingTitle = line.substring(line.indexOf(',') + 1).trim();
					}
					else if ((line.length() > 0) && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*"))
					{
						uris.add(line);
						// A URI with no preceding #EXTINF gets a null title, which later falls
						// back to the entry's title.
						setAt(titles, uris.size() - 1, pendingTitle);
						pendingTitle = null;
					}
				}
				reader.close();
				for (int i = 0; i < uris.size(); i++)
				{
					// Gaps left by missing PLS numbers are skipped: "File2=a.mp3" alone gives uris
					// [null, "a.mp3"] and one track.
					if (uris.get(i) != null)
					{
						String trackTitle = (i < titles.size()) && (titles.get(i) != null) && (titles.get(i).length() > 0) ? titles.get(i) : title;
						items.add(new AudioItem(new URL(new URL(address), uris.get(i)).toString(), trackTitle, description, trackType));
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
			return items;
		}

		private static void setAt(List<String> list, int index, String value)
		{
			// Pads with nulls so that any index up to the requested one exists. A negative index
			// pads nothing and stores nothing.
			while (list.size() <= index)
			{
				list.add(null);
			}
			if (index >= 0)
			{
				list.set(index, value);
			}
		}
	}

	/**
	 * Saves one Playlist to, or restores one from, an app-private JSON file. state records
	 * progress. Once state is CANCELLED, open and write do nothing and it is never overwritten.
	 */
	public static class PlaylistLoader
	{
		public enum FileStoreState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public volatile FileStoreState state = FileStoreState.PENDING;
		public long timestamp;

		private Playlist playlist;
		private JSONObject data;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == FileStoreState.PENDING;
		}

		public boolean isRunning()
		{
			return state == FileStoreState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == FileStoreState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == FileStoreState.FAILED;
		}

		/**
		 * Reads the whole file and parses it as JSON. A "timestamp" number is required. The parsed
		 * object is kept for read, and a parse failure sets FAILED and is rethrown as IOException.
		 */
		public void open(Context context, String filename) throws IOException
		{
			if (!start())
			{
				return;
			}
			try
			{
				InputStream in = context.openFileInput(filename);
				try
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					StringBuilder text = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null)
					{
						text.append(line).append('\n');
					}
					data = new JSONObject(text.toString());
					timestamp = data.getLong("timestamp");
					finish(FileStoreState.DONE);
				}
				finally
				{
					in.close();
				}
			}
			catch (JSONException e)
			{
				finish(FileStoreState.FAILED);
				throw new IOException(e);
			}
			catch (IOException e)
			{
				finish(FileStoreState.FAILED);
				throw e;
			}
		}

		/**
		 * Needs a successful open first, otherwise it returns null. Only the fields that write
		 * stores are restored; the current position and shuffle permutation are rebuilt by addAll.
		 */
		public Playlist read(Context context)
		{
			if (data == null)
			{
				return null;
			}
			try
			{
				Playlist result = new Playlist();
				result.id = text(data, "id");
				result.name = text(data, "name");
				result.folder = text(data, "folder");
				result.source = data.isNull("source") ? null : PlaylistSource.valueOf(data.getString("source"));
				// The mode names must match the enum constants; an unknown name throws
				// IllegalArgumentException, which is not caught here.
				result.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
				List<AudioItem> items = new ArrayList<AudioItem>();
				JSONArray array = data.getJSONArray("items");
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject json = array.getJSONObject(i);
					AudioItem item = new AudioItem(text(json, "uri"), text(json, "title"), text(json, "description"), AudioItem.TrackType.valueOf(json.getString("type")));
					item.artist = text(json, "artist");
					item.album = text(json, "album");
					item.albumArtist = text(json, "albumArtist");
					item.year = text(json, "year");
					items.add(item);
				}
				result.addAll(items);
				return result;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				state = FileStoreState.FAILED;
				return null;
			}
		}

		/**
		 * Requires the constructor that takes a Playlist. The file is replaced with a snapshot
		 * stamped with the current time.
		 */
		public void write(Context context, String filename) throws IOException
		{
			if (!start())
			{
				return;
			}
			try
			{
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				// org.json drops a key whose value is put as null. text() treats a missing key as
				// null, so null fields still come back as null when read.
				json.put("source", (playlist.source != null) ? playlist.source.name() : null);
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.tracks)
				{
					JSONObject entry = new JSONObject();
					entry.put("uri", item.uri);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("type", item.type.name());
					entry.put("artist", item.artist);
					entry.put("album", item.album);
					entry.put("albumArtist", item.albumArtist);
					entry.put("year", item.year);
					array.put(entry);
				}
				json.put("items", array);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				finish(FileStoreState.DONE);
			}
			catch (JSONException e)
			{
				finish(FileStoreState.FAILED);
				throw new IOException(e);
			}
			catch (IOException e)
			{
				finish(FileStoreState.FAILED);
				throw e;
			}
		}

		/**
		 * Moves the state to RUNNING unless it is CANCELLED. Both this and finish are synchronized
		 * so that the check and the write cannot interleave with each other.
		 */
		private synchronized boolean start()
		{
			if (state == FileStoreState.CANCELLED)
			{
				return false;
			}
			state = FileStoreState.RUNNING;
			return true;
		}

		private synchronized void finish(FileStoreState newState)
		{
			if (state != FileStoreState.CANCELLED)
			{
				state = newState;
			}
		}

		private static String text(JSONObject json, String key) throws JSONException
		{
			// Returns null both for an explicit JSON null and for an absent key.
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}
