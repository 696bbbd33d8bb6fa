/*
 * Allows a number of acquisitions within any one second, counted over a sliding window of the
 * times of the last granted ones. Called from the voice thread and the proxy's threads, so
 * tryAcquire is synchronized.
 */
package net.sysalin.veloice.voice;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** A per-second cap on packets or messages. */
final class RateLimit {

    private static final long ONE_SECOND_NANOS = TimeUnit.SECONDS.toNanos(1);

    /** The System.nanoTime stamps of the last granted acquisitions, oldest at next. */
    private final long[] granted;
    private int next;

    RateLimit(int perSecond) {
        this.granted = new long[perSecond];
        // Stamps a second old leave the whole allowance free from the start.
        Arrays.fill(this.granted, System.nanoTime() - ONE_SECOND_NANOS);
    }

    /** @return false when perSecond acquisitions were already granted within the last second */
    synchronized boolean tryAcquire() {
        long now = System.nanoTime();
        if (now - granted[next] < ONE_SECOND_NANOS) {
            return false;
        }
        granted[next] = now;
        next = (next + 1) % granted.length;
        return true;
    }
}
