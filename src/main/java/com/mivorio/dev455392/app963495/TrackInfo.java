/*
 * Three public strings, set and read directly; passed to ResultCallback.
 */
package com.mivorio.dev455392.app963495;

/**
 * A track's tags.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
