package loader;

import app.media.MediaItem;
import app.media.QueueEntry;

/**
 * A queue entry built once from an item's media item and kept in the queue's entry cache.
 */
public final class CachedQueueEntry implements QueueEntry {
    private final MediaItem item;
    private final long id;

    public CachedQueueEntry(MediaItem item, long id) {
        this.item = item;
        this.id = id;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public MediaItem getItem() {
        return this.item;
    }
}
