package app.media;

import java.io.IOException;

/**
 * A media period that cannot be prepared.
 */
public class AssetException extends IOException {
    public AssetException(String message) {
        super(message);
    }
}
