// Stand-in for the media engine's timeline (clear dialect); it extends N4.v_2, so one timeline serves both dialects.
package player;

/**
 * Windows and the periods in them. Times are in microseconds; TIME_UNSET means unknown.
 */
public abstract class Timeline extends N4.v_2 {
    public static final long TIME_UNSET = -9223372036854775807L;

    public static final Timeline EMPTY = new Timeline() {
        @Override
        public int getWindowCount() {
            return 0;
        }

        @Override
        public int getPeriodCount() {
            return 0;
        }

        @Override
        public Window getWindow(int windowIndex, Window window, boolean setIds, long defaultPositionProjectionUs) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int getIndexOfPeriod(Object uid) {
            return -1;
        }

        @Override
        public Period getPeriod(int periodIndex, Period period, boolean setIds) {
            throw new IndexOutOfBoundsException();
        }
    };

    public abstract int getWindowCount();

    public abstract int getPeriodCount();

    public abstract Window getWindow(int windowIndex, Window window, boolean setIds, long defaultPositionProjectionUs);

    public abstract int getIndexOfPeriod(Object uid);

    public abstract Period getPeriod(int periodIndex, Period period, boolean setIds);

    /**
     * The period after periodIndex, or -1. Repeat mode 1 repeats the period, 2 wraps to the first;
     * this timeline has no shuffled order.
     */
    public int getNextPeriodIndex(int periodIndex, int repeatMode, boolean shuffleModeEnabled) {
        // Mode 1 returns the same period here, whereas the library's timeline repeats the whole
        // window: inside a window it moves on to periodIndex + 1, and it goes back to the window's
        // first period only after the last one. shuffleModeEnabled is ignored.
        if (repeatMode == 1) {
            return periodIndex;
        }
        if (periodIndex + 1 < this.getPeriodCount()) {
            return periodIndex + 1;
        }
        return repeatMode == 2 ? 0 : -1;
    }

    public final boolean isEmpty() {
        return this.p();
    }

    @Override
    public final int a() {
        return this.getWindowCount();
    }

    @Override
    public final int m() {
        return this.getPeriodCount();
    }

    public static final class Window {
        public Object tag;
        public long presentationStartTimeMs;
        public long windowStartTimeMs;
        public boolean isSeekable;
        public boolean isDynamic;
        public long defaultPositionUs;
        public long durationUs = TIME_UNSET;
        public int firstPeriodIndex;
        public int lastPeriodIndex;
        public long positionInFirstPeriodUs;

        public Window set(Object tag, long presentationStartTimeMs, long windowStartTimeMs, boolean isSeekable,
                          boolean isDynamic, long defaultPositionUs, long durationUs, int firstPeriodIndex,
                          int lastPeriodIndex, long positionInFirstPeriodUs) {
            this.tag = tag;
            this.presentationStartTimeMs = presentationStartTimeMs;
            this.windowStartTimeMs = windowStartTimeMs;
            this.isSeekable = isSeekable;
            this.isDynamic = isDynamic;
            this.defaultPositionUs = defaultPositionUs;
            this.durationUs = durationUs;
            this.firstPeriodIndex = firstPeriodIndex;
            this.lastPeriodIndex = lastPeriodIndex;
            this.positionInFirstPeriodUs = positionInFirstPeriodUs;
            return this;
        }
    }

    public static final class Period {
        public Object id;
        public Object uid;
        public int windowIndex;
        public long durationUs = TIME_UNSET;
        private long positionInWindowUs;

        public Period set(Object id, Object uid, int windowIndex, long durationUs, long positionInWindowUs) {
            this.id = id;
            this.uid = uid;
            this.windowIndex = windowIndex;
            this.durationUs = durationUs;
            this.positionInWindowUs = positionInWindowUs;
            return this;
        }

        public long getDurationUs() {
            return this.durationUs;
        }

        public long getPositionInWindowUs() {
            return this.positionInWindowUs;
        }
    }
}
