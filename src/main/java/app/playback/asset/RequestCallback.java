/*
 * Receives a request's outcome: the item with its resolved info, or with the IOException that
 * ended it.
 */
package app.playback.asset;

import app.media.MediaAssetInfo;
import app.media.MediaItem;

import java.io.IOException;

public interface RequestCallback {
    void onFailure(MediaItem mediaItem, IOException exception);

    void onSuccess(MediaItem mediaItem, MediaAssetInfo mediaAssetInfo);
}
