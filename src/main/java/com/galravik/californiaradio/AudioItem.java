/*
 * Playlist entry passed between components as a Parcelable. Identity rests on uri, title and type,
 * while artist, album and year are optional tags. The type decides where playback reads from and
 * which features apply: only REMOTE_FILE downloads, and only ASSET lacks a web uri.
 */
package com.galravik.californiaradio;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a live stream, a playlist link, a downloadable file or a bundled asset.
 * The uri is the stream or file URL, or for an asset the file name under the playlist's folder;
 * it is also the track's cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * The track kinds, named in R.array.RadioNNNNN_track_types by their lower-case names
     * (live_stream, playlist, remote_file, asset).
     */
    public enum Type {
        LIVE_STREAM,
        PLAYLIST,
        REMOTE_FILE,
        ASSET;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Played from a network uri rather than from the app's assets.
         */
        public boolean isStream() {
            // PLAYLIST and REMOTE_FILE count as streams, as well as LIVE_STREAM.
            return this != ASSET;
        }
    }

    public String title;
    public String description;
    public String uri;
    /**
     * Tags; the public constructor leaves them null.
     */
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a change to one must be made to both.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // The type travels by name, so the enum's order can change but renaming a constant breaks
        // reading. An unknown name throws IllegalArgumentException.
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    /**
     * The placeholder for "no current item"; it is the same as no real track.
     */
    public static AudioItem empty() {
        // A new item on each call, with empty uri and title. Two such items match by isSameAs.
        return new AudioItem("", "", "", Type.LIVE_STREAM);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can be cached or downloaded; streams never end.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * Whether the uri is a web address worth sharing (everything but an asset's file name).
     */
    public boolean hasShareableUri() {
        return type != Type.ASSET;
    }

    /**
     * The same track: same uri, title and type (tag fields may differ between copies).
     */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal. Description and tags are ignored, so copies
        // with the same uri and title but a different artist match.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title) && type == other.type;
    }

    /**
     * Null-safe isSameAs: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Checks identity first, so areSame(null, null) is true and areSame(null, x) is false.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // A null type is written as null and read back as null.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
