package app.media;

import java.io.IOException;

/**
 * No source gave the item an asset with a URL to play from.
 */
public final class MediaNotFoundException extends IOException {
    public MediaNotFoundException(MediaItem item) {
        super("No asset found for item id: " + item.getId());
    }
}
