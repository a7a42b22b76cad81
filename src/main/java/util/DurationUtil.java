package util;

import app.media.MediaItem;

public abstract class DurationUtil {
    /**
     * Long.MIN_VALUE + 1, the player's unknown time.
     */
    private static final long TIME_UNSET = -9223372036854775807L;

    /**
     * The item's duration in microseconds; unset when the item has none (negative milliseconds).
     */
    public static long getDurationUs(MediaItem item) {
        long durationMs = item.getDuration();
        return durationMs < 0 ? TIME_UNSET : durationMs * 1000L;
    }
}
