// Stand-in for the media engine's player (obfuscated dialect); one engine with player.Player, see player.PlayerImpl.
package N4;

import android.os.Looper;

import media.base.PlaybackParameters;

import player.Player;

import source.MediaSource;

/**
 * The player. States: 1 idle, 2 buffering, 3 ready, 4 ended. Positions are in ms, and
 * -9223372036854775807 means unknown.
 */
public interface e_2 extends r_2, Player {
    /** The playback thread's looper. */
    Looper a();

    void a(boolean playWhenReady);

    /** Seeks in the current window. */
    void a(long positionMs);

    /** Repeat mode: 0 off, 1 one, 2 all. */
    void a(int repeatMode);

    int b();

    /** Delivers the messages on the playback thread. */
    void b(b_2[] messages);

    boolean c();

    void c(MediaSource mediaSource);

    PlaybackParameters d();

    /** Seeks to the default position of a window. */
    void d(int windowIndex);

    /** Stops: idle, renderers disabled, source released. */
    void e();

    /** Delivers the messages on the playback thread and waits until they are. */
    void e(b_2[] messages);

    /** Releases the player and ends its playback thread. */
    void f();

    /** The track type of renderer i. */
    int f(int rendererIndex);

    void g(int windowIndex, long positionMs);

    int h();

    void h(boolean shuffleModeEnabled);

    /** The current window's duration. */
    long i();

    /** The renderer count. */
    int j();

    long k();

    /** Whether the current window is dynamic. */
    boolean l();

    /** Whether the current window is seekable. */
    boolean m();

    void m(r_2.a_2 listener);

    v_2 n();

    /**
     * A message for a renderer: type 1 a Surface, type 2 a Float volume.
     */
    final class b_2 extends Player.Message {
        public b_2(s_2 target, int type, Object payload) {
            super(target::handleMessage, type, payload);
        }
    }
}
