/*
 * Each call returns a new PlaybackEngine for the given environment and handler.
 */
package app.playback2;

import android.os.Handler;

public abstract class PlayerFactory {

    public static MusicPlayer createPlayer(PlaybackEnvironment environment, Handler handler) {
        return new PlaybackEngine(environment, handler);
    }

}
