package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: an asset under the playlist's folder, a file at a uri, or a live
 * stream. Items are made by Playlist.PlaylistExpander, Playlist.PlaylistFile and CREATOR.
 */
public class AudioItem implements Parcelable {

    /** The kind of an item. A playlist's track types array names it: "asset", "file" or "stream". */
    public enum Type {
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The kind a track types entry names, in any case, or null when it names none. */
        static Type of(String name) {
            for (Type type : values()) {
                if (name != null && type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
            return null;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** The asset's file name within the playlist folder, or the file's or stream's uri. */
    public String uri;
    public Type type;

    AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** The placeholder for "no item": it is the same as no item, itself included. */
    public static AudioItem empty() {
        return new AudioItem(Type.FILE, null, "", "");
    }

    /** Null-safe {@link #isSameAs}: false when either item is null. */
    public static boolean areSame(AudioItem item, AudioItem other) {
        return item != null && item.isSameAs(other);
    }

    /** The same track: both have the same uri. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** Read from the APK's assets under the playlist's folder. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A file on the web, which the cache may download. */
    public boolean isDownloadable() {
        return type == Type.FILE && isShareableLink();
    }

    /** The uri is a web link that others can open, so a shared text carries it. */
    public boolean isShareableLink() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type == null ? null : type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(Type.of(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
