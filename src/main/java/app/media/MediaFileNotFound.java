package app.media;

import java.io.IOException;

/**
 * The item's downloaded file does not exist.
 */
public final class MediaFileNotFound extends IOException {
    public MediaFileNotFound(MediaItem item, int tag) {
        super("Downloaded file missing for item id: " + item.getId() + " tag: " + tag);
    }
}
