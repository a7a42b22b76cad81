/*
 * Checked IOException subtype that carries only a message supplied by the caller.
 */
package app.media;

import java.io.IOException;

public final class MediaParseException extends IOException {
    public MediaParseException(String message) {
        super(message);
    }
}
