/*
 * Holds one track's title, description, uri, tag fields and source, and passes it between
 * components as a Parcelable. Source tells asset tracks, whose uri is joined with the playlist
 * folder, from network ones.
 */
package com.mivorio.dev872461.app1007508;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset's uri is relative to the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the names are the track types of the resource arrays.
     */
    enum Source {
        ASSET("asset"), STREAM("stream"), LIVE("live");

        final String type;

        Source(String type) {
            this.type = type;
        }

        boolean isLive() {
            return this == LIVE;
        }

        /**
         * The source of a track type; an unknown type is a stream.
         */
        static Source fromType(String type) {
            // The match ignores case, so "Live" and "LIVE" both give LIVE; a null type matches
            // nothing and falls through to STREAM.
            for (Source source : values()) {
                if (source.type.equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return STREAM;
        }
    }

    /**
     * The one instance that empty returns; it is used where a title is needed but no track exists.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    String title;
    String description;
    String uri;
    String album;
    String artist;
    String year;
    Source source;

    AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean hasUri() {
        return !TextUtils.isEmpty(uri);
    }

    /**
     * True for anything fetched over the network, live streams included.
     */
    boolean isStream() {
        return source != Source.ASSET;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Same track: same uri and title.
     */
    boolean matches(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so two items with null uri and null title
        // match; a null other never does.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    static boolean sameTrack(AudioItem a, AudioItem b) {
        // Unlike matches, this also accepts a null first argument and returns false for it.
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            // source is read after year, the order it was written in; album, artist and year are
            // not constructor arguments, so they are set afterwards.
            AudioItem item = new AudioItem(title, description, uri, Source.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
