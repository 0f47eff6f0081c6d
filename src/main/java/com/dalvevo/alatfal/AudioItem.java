/*
 * Describes one playable track and travels between components as a Parcelable. The URL decides the
 * kind of source: a relative asset path, an absolute file path or an http(s) address. There are
 * two notions of identity. equals compares every field, while isSameItem compares only the URL,
 * which the player uses to find a track again in a reloaded playlist.
 */
package com.dalvevo.alatfal;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a {@link Playlist}: an asset path, a file or an http(s) URL.
 */
public class AudioItem implements Parcelable {

    //========================================================
    // Inner classes
    //========================================================

    public enum AudioType {
        FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            // PLAYLIST counts as live as well as LIVE_STREAM; only FILE does not.
            return (this == LIVE_STREAM) || (this == PLAYLIST);
        }
    }

    public static class AudioItemBuilder {
        /**
         * Unset fields stay null in the built item, and the builder cannot set artist, album or
         * year.
         */
        public String url, title, description;
        public AudioType type;

        public AudioItem build() {
            return new AudioItem(url, title, description, type);
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    //========================================================
    // Fields
    //========================================================

    public String url, title, description, artist, album, year;
    public AudioType type;

    AudioItem(String url, String title, String description, AudioType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        // Strings are read in the order writeToParcel writes them: url, title, description,
        // artist, album, year, then the type name. The type starts as null and is then restored
        // from that name, and a null name leaves it null.
        this(in.readString(), in.readString(), in.readString(), null);
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = (typeName != null) ? AudioType.valueOf(typeName) : null;
    }

    //========================================================
    // Static methods
    //========================================================

    public static AudioItem emptyItem() {
        return new AudioItem(null, null, null, AudioType.FILE);
    }

    /** Returns the file name at the end of the url, "" for none. */
    public static String getFilename(String url) {
        return AudioCacheService.extractFileName(url);
    }

    /** Whether both items are there and have the same url. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two items with null URLs are never the same, even though equals may call them equal.
        return (a != null) && (b != null) && (a.url != null) && a.url.equals(b.url);
    }

    //========================================================
    // Methods
    //========================================================

    /** A relative path into the app's assets (under the playlist's folder). */
    public boolean isAsset() {
        return (url != null) && (Uri.parse(url).getScheme() == null) && !url.startsWith("/");
    }

    public boolean isDownloadable() {
        return hasPublicUrl();
    }

    public boolean hasPublicUrl() {
        String scheme = (url != null) ? Uri.parse(url).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(url, other.url) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year) && (type == other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, title, description, artist, album, year, type);
    }

    // Parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written as its name, or null, to match the reading constructor.
        out.writeString((type != null) ? type.name() : null);
    }
}
