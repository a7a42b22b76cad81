package app.media;

/**
 * One entry of the play queue: an item and the id the queue gave it.
 */
public interface QueueEntry {
    long getId();

    MediaItem getItem();
}
