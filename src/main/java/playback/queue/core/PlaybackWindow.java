/*
 * Factories for windows, where -1 marks an open start or end. unbounded leaves both ends open and
 * sets the flag, and none returns null.
 */
package playback.queue.core;

import impl.RangeWindow;

public abstract class PlaybackWindow {
    public static PlaybackWindow endingAt(int end) {
        return new RangeWindow(-1, end, false);
    }

    public static PlaybackWindow none() {
        return null;
    }

    public static PlaybackWindow startingAt(int start) {
        return new RangeWindow(start, -1, false);
    }

    public static PlaybackWindow unbounded() {
        return new RangeWindow(-1, -1, true);
    }
}
