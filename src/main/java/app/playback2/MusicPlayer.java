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

/**
 * Player contract; PlayerFactory returns a PlaybackEngine behind it.
 */
public interface MusicPlayer {

    void setObserver(PlaybackObserver observer);

    void applySettings(PlayerSettings playerSettings);

    void release();

    void setCallback(PlaybackCallback callback, Handler handler);

    void setSurface(Surface surface);

    void play();

    void setVolume(float volume);

    void setRepeatMode(int mode);

    void seekTo(long position);

    void pause();

    void setStartPosition(long position);

    void stop();

    void setPlaybackWindow(long start, long end, int flags);

    QueueEntry getQueueEntry(int index);

    void skipToNext();

    int getPlaybackState();

    void selectItem(long id);

    long getCurrentPosition();

    void setShuffleMode(int mode);

    void addQueueItem(PlaybackQueueItem queueItem, int index);

    long getDuration();

    void skipToIndex(int index);

    void addListener(PlayerListener playerListener);

    void updateItem(ItemUpdate update, int index);

    int getRepeatMode();

    void prepareQueueItem(PlaybackQueueItem queueItem, int index, boolean startPlaying);

    float getVolume();

    boolean isPlaying();

    int getShuffleMode();

    int getCurrentIndex();

    int getQueueSize();

    boolean hasNext();

    void removeQueueItem(int index);

    boolean hasPrevious();

    int getAudioSessionId();

    /**
     * Every callback passes the player that raised it, so one listener can serve several players.
     */
    interface PlayerListener {
        void onAudioSessionChanged(MusicPlayer musicPlayer, int sessionId);
        void onBufferChanged(MusicPlayer musicPlayer, int bufferCount, int rate);
        void onError(MusicPlayer musicPlayer, PlayerError cause);
        void onItemChanged(MusicPlayer musicPlayer, QueueEntry queueEntry);
        /**
         * Gives the outgoing entry and the position at which it ended.
         */
        void onItemTransition(MusicPlayer musicPlayer, QueueEntry currentItem, long endPosition);
        void onItemsAdded(MusicPlayer musicPlayer, List items);
        void onPlayingChanged(MusicPlayer musicPlayer, boolean isPlaying);
        void onPositionChanged(MusicPlayer musicPlayer, long position, long duration);
        void onQueueChanged(MusicPlayer musicPlayer, Set entrySet);
        void onQueueUpdated(MusicPlayer musicPlayer, List entries);
        void onRepeatChanged(MusicPlayer musicPlayer, int mode);
        void onSeek(MusicPlayer musicPlayer, long start, long end);
        /**
         * Both shuffle arguments are ints, not booleans.
         */
        void onShuffleChanged(MusicPlayer musicPlayer, int isShuffleEnabled, int isContentShuffleable);
        void onStarted(MusicPlayer musicPlayer);
        /**
         * Reports both old and new states together with a retry count.
         */
        void onStateChanged(MusicPlayer musicPlayer, int oldState, int newState, int retryCount);
        void onVolumeChanged(MusicPlayer musicPlayer, int currentIndex, int totalCount, float position);
    }
}
