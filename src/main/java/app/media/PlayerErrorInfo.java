package app.media;

/**
 * The cause of a PlayerError that the asset side reported by code.
 */
public final class PlayerErrorInfo extends Exception {
    public final int code;

    public PlayerErrorInfo(String message, int code) {
        super(message);
        this.code = code;
    }
}
