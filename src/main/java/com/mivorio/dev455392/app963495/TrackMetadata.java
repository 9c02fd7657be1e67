package com.mivorio.dev455392.app963495;

/**
 * A live stream's server status, as its SHOUTcast status page gives it. empty() is the one
 * instance that stands for "no status"; callers compare it by reference.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    String title = "";
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The song on air, "" when there is none.
     */
    public String getTitle() {
        return title;
    }
}
