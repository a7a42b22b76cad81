// Stand-in for the media engine's playback exception (obfuscated dialect); media.base.PlaybackException extends it.
package N4;

/**
 * A playback error. a is its type: 0 source, 1 renderer, 2 unexpected; g(), i() and j() give the cause of
 * that type, and null for the other types.
 */
public class d_2 extends player.PlaybackException {
    public final int a;

    public d_2(int type, Exception cause) {
        super(cause);
        this.a = type;
    }

    public Exception g() {
        return this.causeOf(0);
    }

    public Exception i() {
        return this.causeOf(1);
    }

    public Exception j() {
        return this.causeOf(2);
    }

    private Exception causeOf(int type) {
        return this.a == type ? (Exception) this.getCause() : null;
    }
}
