/*
 * Pairs an item with the range used to query it.
 */
package playback.queue.core;

import binding.QueryRange;

public interface PlaybackSource {
    PlaybackItem getItem();

    QueryRange getQueryRange();
}
