package com.midarel.riekdrop.ui.components

/**
 * Smoothed bandwidth in bytes/sec from a stream of **cumulative** byte counters.
 * Each [sample] folds the delta over at least 400 ms into an exponential moving average;
 * if the counter goes backwards, only the baseline is restarted.
 */
internal class RateTracker {
    private var lastBytes = 0L
    private var lastAt = 0L
    private var rate = 0.0

    fun reset() {
        lastBytes = 0L
        lastAt = 0L
        rate = 0.0
    }

    /** Returns the smoothed bytes/sec for the current cumulative [bytes] counter. */
    fun sample(bytes: Long): Long {
        val now = System.nanoTime() / 1_000_000
        // A lastAt of 0 means there is no baseline, which is the state of a new or reset tracker.
        if (lastAt == 0L || bytes < lastBytes) { // first sample, or counter restarted
            lastAt = now
            lastBytes = bytes
            return rate.toLong()
        }
        val dtMs = now - lastAt
        // Shorter gaps keep the old baseline, so the bytes add up until 400 ms have passed.
        if (dtMs >= 400) {
            val instant = (bytes - lastBytes) * 1000.0 / dtMs
            // Example: rate 1000 and instant 2000 give 1400. A rate of exactly 0 is replaced
            // outright by the instant value.
            rate = if (rate == 0.0) instant else rate * 0.6 + instant * 0.4
            lastAt = now
            lastBytes = bytes
        }
        return rate.toLong()
    }
}
