package com.bravenix.pop.rezare;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset, a local file, a URL or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, URL, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** The type named in a track types array, such as "asset" or "live". */
        static Type parse(String name) {
            // Trimming and upper-casing in the US locale lets " live " match LIVE whatever the
            // device's language; an unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * empty() always returns this one instance.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    /** The asset file name, file path or URL of the track. */
    public String url;
    public String title;
    public String description;
    public String performer;
    public String composer;
    public String copyright;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only a file behind a URL can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public boolean shouldShareUrl() {
        return type == Type.URL || type == Type.LIVE;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return Equality.areEqual(a, b);
    }

    /** The URI without surrounding white space and trailing slashes; "" for null. */
    public static String normalizeUri(String uri) {
        String normalized = (uri != null) ? uri.trim() : "";
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Equality.areEqual(url, other.url) && Equality.areEqual(title, other.title)
                && Equality.areEqual(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return (url != null) ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(performer);
        out.writeString(composer);
        out.writeString(copyright);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null at first and set after the three tag fields are read,
            // matching the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.performer = in.readString();
            item.composer = in.readString();
            item.copyright = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
