/*
 * Unchecked exception holding a playback queue item and its index. getErrorCode reports the fixed
 * code 2 for every instance.
 */
package app.media;

import com.apple.android.music.playback.queue.PlaybackQueueItem;

public final class PlaybackQueueException extends RuntimeException {
    public final PlaybackQueueItem queueItem;
    public final int index;

    public PlaybackQueueException(PlaybackQueueItem item, int index) {
        queueItem = item;
        this.index = index;
    }

    public int getErrorCode() {
        return 2;
    }
}
