package com.callerio.exolyricswallpaper;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a sound in the assets, a file on the web, a live stream, or an entry
 * that lists more tracks (an M3U or PLS playlist, or a podcast feed).
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, as the track type arrays name them in lower case. */
    enum TrackType {
        ASSET, WEB, LIVE, PLAYLIST, PODCAST;

        boolean isLiveStream() {
            return this == LIVE;
        }

        /** True for an entry that lists more tracks. */
        boolean isList() {
            return this == PLAYLIST || this == PODCAST;
        }

        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    String title;
    String artist;
    String album;
    String year;
    String uri;
    String description;
    TrackType trackType;

    AudioItem(String title, String uri, String description, TrackType trackType) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A file on the web can be downloaded and kept; a live stream can't. */
    boolean isCacheable() {
        return isWebUri() && trackType == TrackType.WEB;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** The asset path of this track: its uri, inside the folder when one is given. */
    String getAssetPath(String folder) {
        return TextUtils.isEmpty(folder) ? uri : folder + "/" + uri;
    }

    /** The same track: the same uri and title. */
    boolean matches(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    static boolean same(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
