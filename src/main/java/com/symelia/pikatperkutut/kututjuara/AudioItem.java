/*
 * Describes one playable track by URI, display text and TrackType, plus optional tag fields, and
 * can travel in a Parcel. When deciding whether two items are the same track, only URI, title and
 * description are compared.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AudioItem implements Parcelable
{
	public enum TrackType
	{
		ASSET, FILE, REMOTE, STREAM;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}
	}

	public String title;
	public String description;
	public String uri;
	public TrackType type;
	public String artist;
	public String album;
	public String albumArtist;
	public String year;

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty()
	{
		return new AudioItem("", "", "", TrackType.FILE);
	}

	public static boolean areSame(AudioItem first, AudioItem second)
	{
		// Two nulls, or the same object, count as the same; a null never matches a non-null item.
		return (first == second) || ((first != null) && first.isSameAs(second));
	}

	public boolean isSameAs(AudioItem other)
	{
		// TextUtils.equals treats two null strings as equal; type and the tag fields are ignored.
		return (other != null) && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description);
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	public boolean isCacheable()
	{
		// REMOTE and STREAM are cacheable. isRemote looks only at the URI prefix,
		// case-sensitively, whatever the type.
		return (type == TrackType.REMOTE) || (type == TrackType.STREAM);
	}

	public boolean isRemote()
	{
		return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(albumArtist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates constructor arguments left to right, so uri, title, description and
			// type are read in the order writeToParcel wrote them. The writer calls type.name(),
			// so type must not be null when writing.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.albumArtist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
