// Stand-in for the media engine's single-period timeline.
package source;

import player.Timeline;

/**
 * One window holding one period.
 */
public final class SinglePeriodTimeline extends Timeline {
    private static final Object UID = new Object();

    private final long periodDurationUs;
    private final long windowDurationUs;
    private final long windowPositionInPeriodUs;
    private final long windowDefaultStartPositionUs;
    private final boolean isSeekable;
    private final boolean isDynamic;

    public SinglePeriodTimeline(long periodDurationUs, long windowDurationUs, long windowPositionInPeriodUs,
                                long windowDefaultStartPositionUs, boolean isSeekable, boolean isDynamic) {
        this.periodDurationUs = periodDurationUs;
        this.windowDurationUs = windowDurationUs;
        this.windowPositionInPeriodUs = windowPositionInPeriodUs;
        this.windowDefaultStartPositionUs = windowDefaultStartPositionUs;
        this.isSeekable = isSeekable;
        this.isDynamic = isDynamic;
    }

    @Override
    public int getWindowCount() {
        return 1;
    }

    @Override
    public int getPeriodCount() {
        return 1;
    }

    @Override
    public Window getWindow(int windowIndex, Window window, boolean setIds, long defaultPositionProjectionUs) {
        // Unlike the library's version, windowIndex is not checked and defaultPositionProjectionUs
        // is ignored, so a dynamic window's default position is never shifted by the projection.
        return window.set(null, TIME_UNSET, TIME_UNSET, this.isSeekable, this.isDynamic,
            this.windowDefaultStartPositionUs, this.windowDurationUs, 0, 0, this.windowPositionInPeriodUs);
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        return UID.equals(uid) ? 0 : -1;
    }

    @Override
    public Period getPeriod(int periodIndex, Period period, boolean setIds) {
        Object uid = setIds ? UID : null;
        return period.set(uid, uid, 0, this.periodDurationUs, -this.windowPositionInPeriodUs);
    }
}
