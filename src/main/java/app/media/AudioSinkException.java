package app.media;

/**
 * An error the audio sink reported, with its domain, code and subcode.
 */
public final class AudioSinkException extends Exception {
    public final String errorDomain;
    public final int errorCode;
    public final int errorSubCode;

    public AudioSinkException(String errorDomain, int errorCode, int errorSubCode) {
        super("Audio sink error " + errorCode + " (" + errorSubCode + ") in " + errorDomain);
        this.errorDomain = errorDomain;
        this.errorCode = errorCode;
        this.errorSubCode = errorSubCode;
    }

    /**
     * The sink's error code.
     */
    public int getErrorCode() {
        return this.errorCode;
    }
}
