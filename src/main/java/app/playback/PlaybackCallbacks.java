package app.playback;

import app.media.PlayerError;
import app.media.QueueEntry;

import com.apple.android.music.playback.queue.PlaybackQueueItem;

import java.util.List;

/**
 * What a host app calls on the playback controller, and the listener that hears the player's
 * events on the host's looper. MediaPlayerController implements it.
 */
public interface PlaybackCallbacks {
    boolean hasRepeatMode();

    int getCurrentIndex();

    int getPlaybackState();

    int getBufferingState();

    float getVolume();

    boolean isSeeking();

    boolean isLoading();

    boolean hasError();

    void requestRepeatMode(int repeatMode);

    void requestShuffleMode(int shuffleMode);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void startPlayback();

    void stop();

    void release();

    void skipToNext();

    void skipToPrevious();

    void prepareQueue(PlaybackQueueItem item, boolean playWhenReady);

    void pause();

    /**
     * Player states are 0 stopped, 1 playing, 2 paused.
     */
    interface Listener {
        void onPlaybackStateChanged(PlaybackCallbacks callbacks, int previousState, int newState);

        void onStarted(PlaybackCallbacks callbacks);

        void onInitialized(PlaybackCallbacks callbacks);

        void onBufferingChanged(PlaybackCallbacks callbacks, boolean buffering);

        void onError(PlaybackCallbacks callbacks, PlayerError error);

        void onIndexChanged(PlaybackCallbacks callbacks, QueueEntry previous, QueueEntry current);

        void onQueueUpdated(PlaybackCallbacks callbacks, List<QueueEntry> upcoming);

        /**
         * A queue item was added: its insertion type, container type and item type, in the order
         * the player hands them on.
         */
        void onPlayerStateChanged(PlaybackCallbacks callbacks, int insertionType, int containerType, int itemType);

        void onRepeatChanged(PlaybackCallbacks callbacks, int repeatMode);

        void onAudioSessionChanged(PlaybackCallbacks callbacks, int shuffleMode);

        void onItemChanged(PlaybackCallbacks callbacks, QueueEntry entry);

        /**
         * The outgoing entry and the position it ended at, -1 when unknown.
         */
        void onItemTransition(PlaybackCallbacks callbacks, QueueEntry entry, long endPosition);
    }
}
