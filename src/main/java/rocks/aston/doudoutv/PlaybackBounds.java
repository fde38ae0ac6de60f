package rocks.aston.doudoutv;

final class PlaybackBounds {
    static boolean valid(float left, float top, float width, float height) {
        // Left and top may stray outside 0..1, since bounds() clamps them; unset bounds (all 0)
        // have no size and are therefore invalid.
        return finite(left) && finite(top) && finite(width) && finite(height)
                && width > 0 && height > 0;
    }

    /**
     * A zero or negative pixel size in either direction counts as not visible.
     */
    static boolean visible(int width, int height) {
        return width > 0 && height > 0;
    }

    /**
     * Rejects NaN and both infinities.
     */
    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }
}
