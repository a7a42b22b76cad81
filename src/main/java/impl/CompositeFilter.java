package impl;

import playback.queue.core.PlaybackFilter;
import playback.queue.core.PlaybackItem;

/**
 * Matches all of the given items. Each narrowing returns a new filter: invert flips the match,
 * limitTo keeps at most that many matches (limit -1 means none), offsetBy skips that many more.
 */
public final class CompositeFilter extends PlaybackFilter {
    public final PlaybackItem[] items;
    public final boolean inverted;
    public final int limit;
    public final int offset;

    public CompositeFilter(PlaybackItem... items) {
        this(items.clone(), false, -1, 0);
    }

    private CompositeFilter(PlaybackItem[] items, boolean inverted, int limit, int offset) {
        this.items = items;
        this.inverted = inverted;
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    public PlaybackFilter invert() {
        return new CompositeFilter(this.items, !this.inverted, this.limit, this.offset);
    }

    @Override
    public PlaybackFilter limitTo(int limit) {
        return new CompositeFilter(this.items, this.inverted,
                this.limit == -1 ? limit : Math.min(this.limit, limit), this.offset);
    }

    @Override
    public PlaybackFilter offsetBy(int offset) {
        return new CompositeFilter(this.items, this.inverted, this.limit, this.offset + offset);
    }
}
