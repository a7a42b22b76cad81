// Stand-in for the media engine's player factory.
package N4;

import android.os.Looper;

/**
 * Builds the player (player.PlayerImpl) that runs on its own playback thread and posts its events to
 * eventLooper. The track selector is not consulted: the player gives each track group the first
 * renderer that handles its format.
 */
public final class f_2 {
    private f_2() {
    }

    public static e_2 a(s_2[] renderers, m5.b_2 trackSelector, m_2 loadControl, Looper eventLooper) {
        return new player.PlayerImpl(renderers, loadControl, eventLooper);
    }
}
