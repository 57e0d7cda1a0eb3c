/*
 * Holds one CacheItem per source URI in a HashMap. The setters create entries as needed, while
 * reads for an unknown URI answer with defaults (NONE, "", CacheItem.empty()) and add nothing.
 * Only setState tells the listener of a change. writeToParcel and CREATOR must handle the same six
 * values in the same order.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The AudioCacheStore kept in memory. It is Parcelable, not Serializable, so it travels in the
 * intents between AudioCacheService, AudioCacheSaver and AudioCacheLoader. The listener is not
 * parcelled: the service attaches it again after a load.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * A single shared instance, with no entries until one of its setters is called.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * AudioCacheSaver and AudioCacheLoader write and read these entries in the cache index file.
     */
    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Null until setListener is called; setState then skips the notification.
     */
    private StoreListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create: returns the stored entry, or puts a new CacheItem under fromURI and returns
     * it, so every setter works on an entry that stays in the map.
     */
    private CacheItem entry(String fromURI) {
        CacheItem item = items.get(fromURI);
        if (item == null) {
            item = new CacheItem();
            items.put(fromURI, item);
        }
        return item;
    }

    /**
     * The app's cache folder on external storage.
     */
    @Override
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline/cache/audio").getPath();
    }

    @Override
    public void setListener(StoreListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean contains(String fromURI) {
        return items.containsKey(fromURI);
    }

    @Override
    public boolean isCached(String fromURI) {
        CacheItem item = items.get(fromURI);
        // An entry that exists but was never marked saved, for example one only given a state, is
        // not cached.
        return item != null && item.downloaded;
    }

    @Override
    public CacheState getState(String fromURI) {
        CacheItem item = items.get(fromURI);
        // An unknown URI reads as NONE, and no entry is created for it.
        return (item != null) ? item.state : CacheState.NONE;
    }

    /**
     * The listener hears of the state only when it changes.
     */
    @Override
    public void setState(String fromURI, CacheState state) {
        CacheItem item = entry(fromURI);
        // Calling setState again with the same state changes nothing and sends no second
        // notification.
        if (item.state != state) {
            item.state = state;
            if (listener != null)
                listener.onStateChanged(fromURI, state);
        }
    }

    @Override
    public String getPath(String fromURI) {
        CacheItem item = items.get(fromURI);
        // An unknown URI gives the empty string, which getName checks for.
        return (item != null) ? item.path : "";
    }

    @Override
    public String getName(String fromURI) {
        String path = getPath(fromURI);
        // For example, a path ending in cache/audio/1f_b.mp3 gives 1f_b.mp3, and an empty path
        // gives "".
        return (path.length() > 0) ? new File(path).getName() : "";
    }

    @Override
    public void setPath(String fromURI, String path) {
        entry(fromURI).path = path;
    }

    @Override
    public void setSaved(String fromURI, boolean saved) {
        entry(fromURI).downloaded = saved;
    }

    /**
     * A file in getDirectory named by the URI's hash, so that no two URIs share it, and by the
     * URI's last path segment, which keeps the file's extension.
     */
    @Override
    public String generatePath(String fromURI) {
        String segment = Uri.parse(fromURI).getLastPathSegment();
        // hashCode may be negative; toHexString then gives eight hex digits, for example -1
        // becomes ffffffff.
        String name = Integer.toHexString(fromURI.hashCode());
        if (segment != null)
            name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    @Override
    public CacheItem getItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        // An unknown URI gets CacheItem.empty(), which is not put in the map.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public void setSize(String fromURI, int size) {
        entry(fromURI).size = size;
    }

    @Override
    public void setSizeAndState(String fromURI, int size, CacheState state) {
        // The size is set before the state, so a listener notified by setState already sees the
        // new size through getItem.
        setSize(fromURI, size);
        setState(fromURI, state);
    }

    @Override
    public void setPlaybackPosition(String fromURI, int position) {
        entry(fromURI).playbackPosition = position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first, then each entry's key and five fields. CREATOR reads them back in
        // this order, so the two must change together.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // The state travels by name, and CacheState.valueOf turns it back into the enum.
            dest.writeString(item.state.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.size);
            dest.writeInt(item.playbackPosition);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; --count) {
                // entry both creates and stores the item, so its fields are filled in on the
                // object already in the map. They are set directly, so no listener is notified.
                CacheItem item = map.entry(source.readString());
                item.state = CacheState.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.path = source.readString();
                item.size = source.readInt();
                item.playbackPosition = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
