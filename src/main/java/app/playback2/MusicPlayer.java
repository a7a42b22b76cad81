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

    void setListener(MusicListener listener);

    void setAnalyticsListener(PlayerSettings settings);

    void release();

    void setEventListener(SessionConfig config, Handler handler);

    void setVideoSurface(Surface surface);

    void play();

    void setVolume(float volume);

    void setRepeatMode(int mode);

    void seekTo(long position);

    void pause();

    void setStartPosition(long position);

    void stop();

    void updateWindow(long startMs, long durationMs, int overscanMs);

    QueueEntry getItemAt(int index);

    void reset();

    int getPlaybackState();

    boolean isLoading();

    long getCurrentPosition();

    void setShuffleMode(int mode);

    void setQueue(PlaybackQueueItem item, int index);

    long getBufferedPosition();

    void setRate(int id);

    void addPlayerListener(PlayerListener listener);

    void setMediaSource(ItemUpdate update, int index);

    boolean isSeeking();

    void setQueueWithStart(PlaybackQueueItem item, int index, boolean playWhenReady);

    float getVolume();

    boolean isPlaying();

    int getBufferingState();

    int getState();

    int getQueueIndex();

    int getErrorCode();

    void seekToOffset(long entryId);

    int getRepeatModeValue();

    void setAudioSessionId(int mode);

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
