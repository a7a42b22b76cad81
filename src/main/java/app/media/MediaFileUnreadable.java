package app.media;

import java.io.IOException;

/**
 * The item's downloaded file exists but cannot be read.
 */
public final class MediaFileUnreadable extends IOException {
    public MediaFileUnreadable(MediaItem item, int tag) {
        super("Downloaded file unreadable for item id: " + item.getId() + " tag: " + tag);
    }
}
