package com.mivorio.dev455392.app963495;

import android.os.Handler;
import android.os.Looper;

// Runs a tick on the main thread every half second between start() and stop().
public class BlinkHelper {
    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // A second start does not run a second loop.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
