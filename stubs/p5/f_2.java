// Stand-in for the media engine's video renderer event listener.
package p5;

public interface f_2 {
    /** The video size changed. */
    void G(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    /** The video renderer was disabled. */
    void y(P4.e_2 counters);
}
