package app.media;

import java.io.IOException;

/**
 * An asset that may not be played now, with the playback error code (3770: age verification
 * required).
 */
public final class MediaPlaybackException extends IOException {
    public MediaPlaybackException(String message, int errorCode) {
        super(message + " (" + errorCode + ")");
    }
}
