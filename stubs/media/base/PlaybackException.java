// Stand-in for the media engine's renderer error (media dialect); a N4.d_2 of type 1.
package media.base;

public final class PlaybackException extends N4.d_2 {
    public final int rendererIndex;

    private PlaybackException(Exception cause, int rendererIndex) {
        super(1, cause);
        this.rendererIndex = rendererIndex;
    }

    public static PlaybackException createForRenderer(Exception cause, int rendererIndex) {
        return new PlaybackException(cause, rendererIndex);
    }
}
