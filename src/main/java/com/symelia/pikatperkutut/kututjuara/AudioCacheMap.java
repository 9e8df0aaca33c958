/*
 * Keeps one CacheItem per source URL, guarded by the object's monitor, and can save itself to a
 * binary stream or to a Parcel. Read methods never add entries and fall back to empty values,
 * while setters create an entry through itemFor on first use. Status changes go to a single
 * CacheListener. Both serial forms write the same fields in the same order and leave the listener
 * out.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.os.Parcel;
import android.os.Parcelable;

import com.symelia.pikatperkutut.kututjuara.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioCacheMap implements CacheLoader, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so write, writeToParcel and getSourceUrl walk entries
     * in the order their URLs were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    // On Android, java.io.tmpdir is the app's cache directory.
    @Override
    public final String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }
    @Override
    public final String generatePath(final String sourceUrl) {
        // Names the file from the URL's hashCode in hex: "a" hashes to 97 and gives "61.cache". A
        // negative hash gives eight hex digits, and URLs with equal hashCode get the same path.
        return new File(getCacheDirectory(), Integer.toHexString(sourceUrl.hashCode()) + ".cache").getPath();
    }
    @Override
    public final synchronized String getFilePath(final String sourceUrl) {
        final CacheItem item = items.get(sourceUrl);
        return item != null? item.filePath : "";
    }
    @Override
    public final synchronized boolean contains(final String sourceUrl) {
        return items.containsKey(sourceUrl);
    }
    @Override
    public final synchronized String getSourceUrl(final String filePath) {
        // Linear scan that returns the first URL, in insertion order, whose item has exactly this
        // path, or "" when none matches.
        for (CacheItem item : items.values()) {
            if (item.filePath.equals(filePath))
                return item.sourceUrl;
        }
        return "";
    }
    @Override
    public final synchronized CacheItem getItem(final String sourceUrl) {
        final CacheItem item = items.get(sourceUrl);
        // An unknown URL gets a new empty CacheItem that is not stored, so changing it has no
        // effect on the map.
        return item != null? item : CacheItem.empty();
    }
    @Override
    public final synchronized CacheState getStatus(final String sourceUrl) {
        return getItem(sourceUrl).state;
    }
    @Override
    public final synchronized void setListener(final CacheListener cacheListener) {
        listener = cacheListener;
    }
    @Override
    public final synchronized void setPath(final String sourceUrl, final String filePath) {
        itemFor(sourceUrl).filePath = filePath;
    }
    @Override
    public final synchronized void setOffset(final String sourceUrl, final int offset) {
        itemFor(sourceUrl).offset = offset;
    }
    @Override
    public final synchronized boolean isCached(final String sourceUrl) {
        return getItem(sourceUrl).available;
    }
    /**
     * Offset and state are set under two separate locks rather than one, and locationMS is stored
     * as the item's offset.
     */
    @Override
    public final void setStateAt(final String sourceUrl, final int locationMS, final CacheState cacheState) {
        setOffset(sourceUrl, locationMS);
        setStatus(sourceUrl, cacheState);
    }
    @Override
    public final synchronized void setAvailable(final String sourceUrl, final boolean available) {
        itemFor(sourceUrl).available = available;
    }
    @Override
    public final void setStatus(final String sourceUrl, final CacheState cacheState) {
        final CacheListener notify;
        // The listener is read under the lock but called after the lock is released, so it may
        // call back into this map. It is notified only when the state really changes, so setting
        // NONE on a new item stays silent.
        synchronized (this) {
            final CacheItem item = itemFor(sourceUrl);
            notify = item.state != cacheState? listener : null;
            item.state = cacheState;
        }
        if (notify != null)
            notify.onStatusChanged(sourceUrl, cacheState);
    }

    /**
     * Callers must hold this object's lock, or own a map that no other thread sees, as read and
     * createFromParcel do.
     */
    private CacheItem itemFor(final String sourceUrl) {
        CacheItem item = items.get(sourceUrl);
        if (item == null) {
            item = new CacheItem(sourceUrl);
            items.put(sourceUrl, item);
        }
        return item;
    }

    public final synchronized void write(final OutputStream stream) throws IOException {
        final DataOutputStream out = new DataOutputStream(stream);
        // Layout: the item count, then for each item its URL, path, offset, state name and
        // available flag; read depends on exactly this order.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.sourceUrl);
            out.writeUTF(item.filePath);
            out.writeInt(item.offset);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.available);
        }
        out.flush();
    }

    public static AudioCacheMap read(final InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        final AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map, and a repeated URL merges into one entry
        // whose later values win. A short stream ends in EOFException, and the stream is not
        // closed here.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = map.itemFor(in.readUTF());
            item.filePath = in.readUTF();
            item.offset = in.readInt();
            item.state = CacheState.valueOf(in.readUTF());
            item.available = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final synchronized void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            dest.writeString(item.sourceUrl);
            dest.writeString(item.filePath);
            dest.writeInt(item.offset);
            dest.writeString(item.state.name());
            // The Parcel form matches write, except that the flag travels as an int: 1 for true, 0
            // for false.
            dest.writeInt(item.available? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                final CacheItem item = map.itemFor(source.readString());
                item.filePath = source.readString();
                item.offset = source.readInt();
                item.state = CacheState.valueOf(source.readString());
                item.available = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
