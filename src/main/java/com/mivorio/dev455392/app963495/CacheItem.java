package com.mivorio.dev455392.app963495;

/**
 * One entry of the audio cache: the file it is kept in and how far its download got.
 */
public class CacheItem {
    public enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED}

    public boolean downloaded;
    // File name inside the cache folder, "" until a download is queued.
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    public int sequence;
    // Saved playback position in ms.
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
