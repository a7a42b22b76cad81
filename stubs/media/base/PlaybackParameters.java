// Stand-in for the media engine's playback parameters.
package media.base;

public final class PlaybackParameters {
    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1.0F);

    /** The speed. */
    public final float a;

    public PlaybackParameters(float speed) {
        this.a = speed;
    }
}
