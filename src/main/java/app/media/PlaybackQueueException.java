package app.media;

import com.apple.android.music.playback.queue.a_2;

/**
 * Unchecked, so no throws clause is needed. Holds the queue item and index given at construction.
 */
public final class PlaybackQueueException extends RuntimeException {
    public final a_2 queueItem;
    public final int index;

    public PlaybackQueueException(a_2 item, int index) {
        queueItem = item;
        this.index = index;
    }

    /**
     * Always 2 for this exception.
     */
    public int getErrorCode() {
        return 2;
    }
}
