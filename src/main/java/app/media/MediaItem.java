package app.media;

import android.os.Parcelable;

/**
 * A playable item as the queue, the asset requests and the player see it. MediaItem2 is the
 * store item that implements it.
 */
public interface MediaItem extends Parcelable {
    String getId();

    String getStoreId();

    int getKind();

    int getType();

    String getTitle();

    String getSubtitle();

    String getAlbumTitle();

    String getArtistName();

    String getUrl();

    String getAssetUrl();

    /**
     * The path of the downloaded file, or null when the item has none.
     */
    String getLocalPath();

    /**
     * Request parameters for the redownload endpoints, or null.
     */
    String getParams();

    long getDuration();

    int getTrackNumber();

    int getDiscNumber();

    int getContentRatingValue();

    boolean isExplicit();

    boolean isSong();

    boolean isPlayable();
}
