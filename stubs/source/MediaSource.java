// Stand-in for the media engine's media source (clear dialect).
package source;

import allocation.Allocator;

import player.Player;
import player.Timeline;

/**
 * A source the player prepares; it reports its timeline to the listener, then gives a period per index.
 */
public interface MediaSource {
    void prepareSource(Player player, boolean isTopLevelSource, SourceInfoListener listener);

    void maybeThrowPrepareError();

    MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator);

    void releasePeriod(MediaPeriod mediaPeriod);

    void releaseSource();

    interface SourceInfoListener {
        void onSourceInfoRefreshed(MediaSource source, Timeline timeline, Object manifest);
    }

    /**
     * The index of the period to create; the same id under its letter name a5.g_2.b_2.
     */
    final class MediaPeriodId extends a5.g_2.b_2 {
        public final int periodIndex;

        public MediaPeriodId(int periodIndex) {
            super(periodIndex);
            this.periodIndex = periodIndex;
        }
    }
}
