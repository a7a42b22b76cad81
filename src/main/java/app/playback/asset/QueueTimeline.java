/*
 * Presents the playback queue as a timeline with one window and one period per queue item. Counts
 * and entries are read from the queue on each call, so they follow queue changes. Where the shared
 * array holds a child timeline for an index, its first window or period supplies the values.
 * Otherwise they come from the item's duration through DurationUtil.
 */
package app.playback.asset;

import android.util.SparseArray;

import app.media.QueueEntry;

import com.apple.android.music.playback.queue.PlaybackQueue;

import util.DurationUtil;

import player.Timeline;

public final class QueueTimeline extends Timeline {
    public final PlaybackQueue queue;
    public final SparseArray<Timeline> periodTimelines;

    public QueueTimeline(PlaybackQueue queue, SparseArray<Timeline> periodTimelines) {
        this.queue = queue;
        this.periodTimelines = periodTimelines;
    }

    @Override
    public int getWindowCount() {
        // Window and period counts are the same, so window i and period i always refer to the same
        // queue item.
        return queue.getItemCount();
    }

    @Override
    public int getPeriodCount() {
        return queue.getItemCount();
    }

    @Override
    public Window getWindow(int windowIndex, Window window, boolean setIds,
                            long defaultPositionProjectionUs) {
        QueueEntry item = queue.getEntry(windowIndex);
        Timeline childTimeline = periodTimelines.get(windowIndex);
        if (childTimeline != null) {
            // The child fills the Window object first, and the fields below are read back from it
            // before being overwritten.
            childTimeline.getWindow(0, window, setIds, defaultPositionProjectionUs);
        }
        if (item != null) {
            long durationUs = DurationUtil.getDurationUs(item.getItem());
            Object tag = setIds ? item.getId() : null;
            // Example: a child window with durationUs TIME_UNSET falls back to the item's own
            // duration.
            long actualDurationUs = childTimeline != null && window.durationUs != TIME_UNSET
                    ? window.durationUs : durationUs;
            // Without a child, the window is dynamic only when the item duration is unknown, and
            // seekable only when it is known.
            boolean isDynamic = childTimeline != null
                    ? window.isDynamic : durationUs == TIME_UNSET;
            boolean isSeekable = childTimeline != null
                    ? window.isSeekable : actualDurationUs != TIME_UNSET;
            // Start times stay unset, and the window spans a single period whose index equals the
            // window index.
            window.set(tag,
                    TIME_UNSET,
                    TIME_UNSET,
                    isSeekable,
                    isDynamic,
                    childTimeline != null ? window.defaultPositionUs : 0,
                    actualDurationUs,
                    windowIndex,
                    windowIndex,
                    childTimeline != null ? window.positionInFirstPeriodUs : 0);
        } else if (setIds) {
            // A missing entry leaves the other fields as they were and only marks the start time
            // as -1 when ids are requested.
            window.windowStartTimeMs = -1;
        }
        return window;
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        // The uid must be a boxed Long, so any other type throws ClassCastException.
        long id = (long) uid;
        int index = queue.findEntryIndex(id);
        // A found index that is not playable is also reported as -1.
        if (queue.getEntry(index) != null && queue.isPlayable(index)) {
            return index;
        } else {
            return -1;
        }
    }

    @Override
    public Period getPeriod(int periodIndex, Period period, boolean setIds) {
        Object id = null;
        QueueEntry item = queue.getEntry(periodIndex);
        Timeline childTimeline = periodTimelines.get(periodIndex);
        if (childTimeline != null) {
            childTimeline.getPeriod(0, period, setIds);
        }
        if (item != null) {
            // The period id stays null unless ids are requested.
            if (setIds) {
                id = item.getId();
            }
            if (childTimeline == null) {
                long durationUs = DurationUtil.getDurationUs(item.getItem());
                period.set(id, id, periodIndex, durationUs, 0);
            } else {
                // Duration and offset come from the child's first period, which was just written
                // into this Period object.
                long durationUs = period.getDurationUs();
                long offsetUs = period.getPositionInWindowUs();
                period.set(id, id, periodIndex, durationUs, offsetUs);
            }
        } else if (setIds) {
            // For a missing entry, only the duration is changed, to -1.
            period.durationUs = -1L;
        }
        return period;
    }

    @Override
    public int getNextPeriodIndex(int periodIndex,
                                  int repeatMode,
                                  boolean shuffle) {
        // The arguments are ignored: the queue's own repeat and shuffle modes give the order.
        int index = queue.getIndexAfter(periodIndex);
        if (index == -1) {
            return  -1;
        }
        return index;
    }
}
