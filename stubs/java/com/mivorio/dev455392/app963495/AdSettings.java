package com.mivorio.dev455392.app963495;

// Stand-in for the ad service's settings: only the placement the screens name.
public class AdSettings {

    public enum Placement {
        CONTENT
    }
}
