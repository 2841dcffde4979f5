package com.velverix.skibidi.rusian.musica;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it comes from (uri and type), what the list shows (title and
 * description) and the tags the player reads once the track is prepared.
 */
public class AudioItem implements Parcelable {

    /** Kind of track, from the names in the screens' track-type arrays. */
    public enum Type {
        /** A file under the playlist's asset folder. */
        ASSET,
        /** A remote audio file (or an absolute local path). */
        FILE,
        /** A live stream. */
        STREAM,
        /** An M3U or PLS list that is replaced by its entries when the playlist is expanded. */
        PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * Type for a type name, ignoring case. An empty or unknown name gives FILE when the uri
         * has a scheme ("://"), else ASSET.
         */
        public static Type parse(String typeName, String uri) {
            if (typeName != null) {
                String name = typeName.trim();
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(name)) {
                        return type;
                    }
                }
            }
            return uri != null && uri.contains("://") ? FILE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no track" item; no real track is the same track as it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are given and name the same track; either may be null. */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    /** Same non-empty uri and same type. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.length() > 0
                && uri.equals(other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == Type.FILE && isHttp();
    }

    /** A file or stream with an address worth sharing. */
    public boolean hasPublicUri() {
        return (type == Type.FILE || type == Type.STREAM) && isHttp();
    }

    private boolean isHttp() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeInt(type != null ? type.ordinal() : -1);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(uri, title, description, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            int type = in.readInt();
            item.type = type >= 0 ? Type.values()[type] : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
