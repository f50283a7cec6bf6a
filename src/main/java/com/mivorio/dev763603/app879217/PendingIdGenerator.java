package com.mivorio.dev763603.app879217;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that
 * PendingIntent.getService without FLAG_UPDATE_CURRENT never returns an earlier intent with
 * other extras. The first code comes from the clock, so codes of an earlier run of the process are not reused.
 */
public final class PendingIdGenerator {
    /**
     * Seconds since the epoch, cut to 30 bits, so the start is non-negative and about a billion
     * calls pass before the sign bit is reached.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3fffffff));

    private PendingIdGenerator() {
    }

    public static int next() {
        // Clearing the sign bit keeps codes non-negative even after the counter wraps.
        return lastId.incrementAndGet() & 0x7fffffff;
    }
}
