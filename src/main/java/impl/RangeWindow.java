package impl;

import playback.queue.core.PlaybackWindow;

/**
 * The positions from start to end; -1 leaves that side open.
 */
public final class RangeWindow extends PlaybackWindow {
    public final int start;
    public final int end;
    public final boolean unbounded;

    public RangeWindow(int start, int end, boolean unbounded) {
        this.start = start;
        this.end = end;
        this.unbounded = unbounded;
    }
}
