// Stand-in for the media engine's player interface and its event listener (obfuscated dialect).
package N4;

/**
 * The player's events. The player posts each one to the looper it was built with.
 */
public interface r_2 {
    interface a_2 {
        /** The position jumped: 0 automatic move to the next window, 1 seek. */
        void v(int reason);

        void z(v_2 timeline, Object manifest);

        void k(a5.n_2 trackGroups, m5.f_2 trackSelections);

        void L(boolean playWhenReady, int playbackState);

        void E(d_2 error);

        /** A seek was processed. */
        void I();
    }
}
