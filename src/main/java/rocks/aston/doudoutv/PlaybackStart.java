package rocks.aston.doudoutv;

import androidx.media3.common.C;

final class PlaybackStart {
    static long positionMs(double seconds, boolean live) {
        // A live stream always joins at its live edge, whatever position the page asked for.
        if (live) return C.TIME_UNSET;
        // NaN, infinities, zero and negative values start at the beginning.
        if (Double.isNaN(seconds) || Double.isInfinite(seconds) || seconds <= 0) return 0;
        // Rounds to the nearest millisecond: 1.4996 s gives 1500 ms.
        return Math.round(seconds * 1000);
    }
}
