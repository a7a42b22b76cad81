/*
 * Contract for a queue-based player: playback control (play, pause, stop, seek and skip), queue
 * editing by entry id or index, repeat and shuffle modes, volume, speed and a video surface, plus
 * a listener interface for state, queue, seek, caption, metadata and video-size events.
 * PlayerFactory returns a PlaybackEngine as the implementation, and BufferedLoadControl reads
 * neighbouring queue entries through getItemAt.
 */
package app.playback2;

import app.media.PlayerError;
import app.media.PlayerSettings;
import app.media.QueueEntry;
import reporting.ItemUpdate;

import com.apple.android.music.playback.queue.PlaybackQueueItem;

import android.os.Handler;
import android.view.Surface;

import java.util.List;
import java.util.Set;

public interface MusicPlayer {

    void setListener(MusicListener listener);

    void selectTrack(PlayerSettings track);

    void release();

    void setDebugListener(SessionConfig debugListener, Handler handler);

    void setVideoSurface(Surface surface);

    void reloadQueue();

    void setVolume(float volume);

    void skipBy(int offset);

    void seekTo(long position);

    void play();

    /**
     * Entries are addressed here by long entry ids, while getItemAt and the index getters use int
     * queue positions.
     */
    void skipToEntry(long entryId);

    void pause();

    void moveEntry(long entryId, long targetEntryId, int mode);

    /**
     * BufferedLoadControl.d calls this for an index and for the one before it, and treats a null
     * result as no entry.
     */
    QueueEntry getItemAt(int index);

    void stop();

    int getRepeatMode();

    boolean isLive();

    long getCurrentPosition();

    void setRepeatMode(int repeatMode);

    void addItem(PlaybackQueueItem item, int insertionType);

    long getDuration();

    void setRate(int id);

    void addPlayerListener(PlayerListener listener);

    void requestItem(ItemUpdate update, int index);

    boolean canSetRepeatMode();

    void prepare(PlaybackQueueItem item, int insertionType, boolean playWhenReady);

    float getPlaybackSpeed();

    boolean canSetShuffleMode();

    int getShuffleMode();

    int getCurrentIndex();

    int getPlayerState();

    int getNextIndex();

    void removeEntry(long entryId);

    int getPreviousIndex();

    void setShuffleMode(int shuffleMode);

    /**
     * Every callback receives the player first, so one listener added through addPlayerListener
     * can tell several players apart.
     */
    interface PlayerListener {
        void onShuffleModeChanged(MusicPlayer musicPlayer, int shuffleMode);
        void onPlayerStateChanged(MusicPlayer musicPlayer, int oldState, int newState);
        void onError(MusicPlayer musicPlayer, PlayerError cause);
        void onItemChanged(MusicPlayer musicPlayer, QueueEntry queueEntry);
        void onItemTransition(MusicPlayer musicPlayer, QueueEntry currentItem, long endPosition);
        void onMetadata(MusicPlayer musicPlayer, List metadata);
        void onBufferingChanged(MusicPlayer musicPlayer, boolean buffering);
        /**
         * onSeekStarted and onSeekProcessed carry the same pair of positions, so a listener can
         * match a completion to its start.
         */
        void onSeekStarted(MusicPlayer musicPlayer, long startPosition, long targetPosition);
        void onCaptionTracksChanged(MusicPlayer musicPlayer, Set captionTracks);
        void onQueueUpdated(MusicPlayer musicPlayer, List entries);
        void onRepeatChanged(MusicPlayer musicPlayer, int mode);
        void onSeekProcessed(MusicPlayer musicPlayer, long startPosition, long targetPosition);
        /**
         * Gives the previous and the new current index.
         */
        void onIndexChanged(MusicPlayer musicPlayer, int previousIndex, int newIndex);
        void onStarted(MusicPlayer musicPlayer);
        /**
         * Reports an item added to the queue: its container type, item type and insertion type.
         */
        void onQueueItemAdded(MusicPlayer musicPlayer, int containerType, int itemType, int insertionType);
        void onVideoSizeChanged(MusicPlayer musicPlayer, int width, int height, float pixelWidthHeightRatio);
    }
}
