/*
 * Read-only view of a position: index, start, end, count, item reference and owner.
 */
package playback.queue.core;

import binding.ItemRef;

public interface PlaybackPosition {
    int getCount();

    ItemRef getItemRef();

    PlaybackItem getItemOwner();

    int getStart();

    int getEnd();

    int getIndex();

    boolean isValid();
}
