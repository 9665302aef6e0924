package com.callerio.exolyricswallpaper;

/** The tags of a track; any of them may be null. */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;

    public TrackInfo() {
    }
}
