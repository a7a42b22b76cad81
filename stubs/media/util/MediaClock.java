// Stand-in for the media engine's media clock: a renderer's own playback position.
package media.util;

import media.base.PlaybackParameters;

public interface MediaClock {
    long getPositionUs();

    PlaybackParameters getPlaybackParameters();

    PlaybackParameters setPlaybackParameters(PlaybackParameters playbackParameters);
}
