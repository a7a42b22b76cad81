// Stand-in for the media engine's playback exception (clear dialect); N4.d_2 extends it with its type and causes.
package player;

public class PlaybackException extends Exception {
    protected PlaybackException(Throwable cause) {
        super(cause);
    }
}
