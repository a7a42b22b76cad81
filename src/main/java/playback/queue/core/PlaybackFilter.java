/*
 * Base for filters that can be inverted, limited and offset. allOf wraps items in a
 * CompositeFilter, and none returns null.
 */
package playback.queue.core;

import impl.CompositeFilter;

public abstract class PlaybackFilter {
    public static PlaybackFilter allOf(PlaybackItem... items) {
        return new CompositeFilter(items);
    }

    public static PlaybackFilter none() {
        return null;
    }

    public abstract PlaybackFilter invert();

    public abstract PlaybackFilter limitTo(int limit);

    public abstract PlaybackFilter offsetBy(int offset);
}
