package com.mivorio.dev455392.app963495;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
    // Seeded from the clock, so codes from an earlier run of the app are not handed out again.
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * A fresh PendingIntent request code on each call.
     */
    public static int nextId() {
        return nextId.incrementAndGet();
    }
}
