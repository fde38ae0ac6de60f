package rocks.aston.doudoutv;

/**
 * Compares how far the position advances with the wall time that passes, over windows of at
 * least 10 s, to catch a player that runs far too fast or too slow.
 */
final class PlaybackClock {
    private static final long WINDOW_MS = 10000;
    private boolean started;
    private long startPosition;
    private long startTime;
    private double ratio;

    // The last ratio stays, since the diagnostics report it after the window is dropped.
    void reset() {
        started = false;
    }

    /**
     * Returns true when a full window's ratio is outside 0.5..1.5. Example: 16000 ms of position
     * over 10000 ms gives 1.6. A drifting window is not restarted.
     */
    boolean observe(long positionMs, long nowMs, boolean counting) {
        if (!counting || !started) {
            started = counting;
            startPosition = positionMs;
            startTime = nowMs;
            return false;
        }
        long elapsed = nowMs - startTime;
        // Windows under 10 s are never judged, and ratio keeps its previous value.
        if (elapsed < WINDOW_MS) return false;
        ratio = (positionMs - startPosition) / (double) elapsed;
        if (ratio < 0.5 || ratio > 1.5) return true;
        startPosition = positionMs;
        startTime = nowMs;
        return false;
    }

    double ratio() {
        return ratio;
    }
}
