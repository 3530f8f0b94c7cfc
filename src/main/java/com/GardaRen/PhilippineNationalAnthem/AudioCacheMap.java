/*
 * Holds the cache in memory as an insertion-ordered map from URI string to a mutable CacheItem,
 * and converts it to and from a Parcel so AudioCacheSaver and AudioCacheLoader can persist it.
 * Reads never add entries: getItem hands back a fresh empty item for an unknown URI, while each
 * setter goes through item() and so creates the entry first. Only status changes reach the
 * StatusListener; path, completion and progress are set quietly. File locations derive from App's
 * Context, so App.onCreate must have run before any path is asked for.
 */
package com.GardaRen.PhilippineNationalAnthem;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache as a map from URI to CacheItem. Every setter creates the item of a URI that has none.
 * Its Parcel form carries the items, not the listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Reads fields in exactly the order writeToParcel writes them: the count, then for each entry
     * the URI, path, complete as an int, status name and progress. Changing one side alone
     * misreads every following entry.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                String uri = in.readString();
                // Java evaluates arguments left to right, so the four reads happen in write order.
                // A status name that matches no constant makes valueOf throw
                // IllegalArgumentException.
                map.items.put(uri, new CacheItem(in.readString(), in.readInt() != 0,
                        CacheItem.Status.valueOf(in.readString()), in.readInt()));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * LinkedHashMap keeps insertion order, so entries are parceled, and restored, in the order
     * their URIs first appeared.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create used by every setter. A new item starts as CacheItem.empty(): not complete,
     * status NONE, progress 0.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    private void tellListener(String uri, CacheItem.Status status) {
        if (statusListener != null) {
            statusListener.setStatus(uri, status);
        }
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The fallback item is not stored, so writing to it changes nothing in the cache and
        // contains(uri) stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return new File(App.getContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setItemStatus(String uri, int progress, CacheItem.Status status) {
        // Progress is stored before setStatus, so a listener told of the status already finds the
        // new progress through getItem.
        item(uri).progress = progress;
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        tellListener(uri, status);
    }

    @Override
    public void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setItemComplete(String uri, boolean complete) {
        item(uri).complete = complete;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        // False for a URI with no entry, through the empty fallback item.
        return getItem(uri).complete;
    }

    @Override
    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getTempPath(String uri) {
        // Built from the stored path, not the target path. For example, a stored path ending in
        // /audio/x gives /audio/x.tmp.
        return getFilePath(uri) + ".tmp";
    }

    /**
     * The file is named by the URI's percent-encoded form, which differs for each URI.
     */
    @Override
    public String getTargetPath(String uri) {
        return new File(getCacheDirPath(), Uri.encode(uri)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so createFromParcel knows how many entries follow. The listener is
        // not written.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.complete ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
        }
    }
}
