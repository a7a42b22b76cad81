package app.media;

/**
 * Reported to queue listeners when the queue has no playable entry to make current.
 */
public final class QueueEmptyException extends Exception {
    public QueueEmptyException() {
        super("The queue has no playable entry");
    }
}
