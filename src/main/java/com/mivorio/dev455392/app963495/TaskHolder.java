package com.mivorio.dev455392.app963495;

/**
 * Runs cache tasks and reports the status of each item.
 */
public interface TaskHolder {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
