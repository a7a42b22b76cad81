package config;

import app.playback2.PlaybackEnvironment;

/**
 * What a media source needs to build its children: the user agent and the environment.
 */
public interface PlaybackConfig {
    String getUserAgent();

    PlaybackEnvironment getPlaybackEnvironment();
}
