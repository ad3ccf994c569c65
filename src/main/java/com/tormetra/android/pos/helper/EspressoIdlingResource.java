/*
 * Keeps a process-wide counter of background jobs in an AtomicInteger, so updates from several
 * threads are never lost.
 */
package com.tormetra.android.pos.helper;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the app's running background jobs; the app is idle when the count is 0. */
public final class EspressoIdlingResource {

    private static final AtomicInteger COUNTER = new AtomicInteger();

    private EspressoIdlingResource() {
    }

    public static void increment() {
        COUNTER.incrementAndGet();
    }

    public static void incrementIfIdle() {
        // Only moves 0 to 1. With jobs already counted it changes nothing, so nested starts
        // through this method count once.
        COUNTER.compareAndSet(0, 1);
    }

    public static void decrementIfNotIdle() {
        // Never goes below 0, so a decrement with nothing counted leaves 0.
        COUNTER.updateAndGet(count -> count > 0 ? count - 1 : 0);
    }
}
