package app.media;

import java.io.IOException;

/**
 * The custom exception class that encapsulates the error where 'sinf' data extraction failed
 */
public class SinfException extends IOException {
    /**
     * The item must be non-null, since its id and asset URL go into the message.
     */
    public SinfException(MediaItem item, String msg) {
        super("Sinf Extraction Error for item id: " + item.getId() + " filePath: " + item.getAssetUrl()
                + " msg: " + msg);
    }
}
