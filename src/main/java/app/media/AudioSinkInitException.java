package app.media;

/**
 * The audio sink could not be initialised (sink codes -20 to -28).
 */
public final class AudioSinkInitException extends Exception {
    public final int errorSubCode;
    public final int errorCode;

    public AudioSinkInitException(int errorSubCode, int errorCode) {
        super("Audio sink initialisation failed: " + errorCode + " (" + errorSubCode + ")");
        this.errorSubCode = errorSubCode;
        this.errorCode = errorCode;
    }
}
