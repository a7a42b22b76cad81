/*
 * Resolves asset info for an item without a lease. loadAsset() first accepts a direct URL carried
 * by the request, then looks for a stored copy in the resolver, and only then fetches from the
 * network with FlavorFetcher. A stored hit must pass the age-verification check before it is
 * returned.
 */
package app.playback.asset;

import android.net.ConnectivityManager;
import android.os.Looper;

import app.cache.AssetResolver;
import app.fetch.FlavorFetcher;
import app.media.MediaAssetInfo;
import app.media.MediaItem;
import app.media.MediaNotFoundException;
import app.media.MediaParseException;
import app.playback2.PlaybackEnvironment;

import java.io.IOException;

public final class NetworkAssetRequest
        extends AssetRequest {
    public NetworkAssetRequest(AssetRequestManager assetRequestManager, MediaItem mediaItem, PlaybackEnvironment playbackEnvironment, AssetSource assetSource, FlavorSelector flavorSelector, AssetResolver assetResolver, Looper looper, RequestCallback requestCallback, AssetSource.AssetErrorListener assetErrorListener) {
        // Always passes false for leaseRequired, so acquireLease() would do nothing for this
        // request.
        super(assetRequestManager, mediaItem, playbackEnvironment, assetSource, false, flavorSelector, assetResolver, looper, requestCallback, assetErrorListener);
    }

    /**
     * Only type-7 items with a non-empty URL qualify. The store id becomes the asset id, or 0 if
     * it does not parse. Since the type is 7, the flavor is always "480p".
     */
    public static MediaAssetInfo buildFromRequestParams(MediaItem mediaItem) {
        if (mediaItem.getType() != 7) {
            return null;
        }
        String url = mediaItem.getUrl();
        if (url != null) {
            if (url.isEmpty()) {
                return null;
            }
            long assetId;
            try {
                assetId = Long.parseLong(mediaItem.getStoreId());
            }
            catch (Exception exception) {
                assetId = 0;
            }
            String flavor = mediaItem.getType() != 1 && mediaItem.getType() != 5 ? "480p" : "HQ";
            MediaAssetInfo mediaAssetInfo = new MediaAssetInfo(assetId, flavor, 1);
            mediaAssetInfo.setUrl(url);
            return mediaAssetInfo;
        }
        return null;
    }

    @Override
    public MediaAssetInfo loadAsset() throws IOException {
        MediaAssetInfo mediaAssetInfo = NetworkAssetRequest.buildFromRequestParams(this.request);
        if (mediaAssetInfo != null) {
            return mediaAssetInfo;
        }
        long assetId;
        try {
            assetId = Long.parseLong(this.request.getStoreId());
        }
        catch (NumberFormatException numberFormatException) {
            throw new IOException(numberFormatException);
        }
        String[] flavors = this.getFlavors();
        if (flavors == null || flavors.length == 0) {
            throw new IOException(new IllegalStateException("No asset flavors specified"));
        }
        // Flavor lists run from the highest bitrate limit down. Wi-Fi looks up the top flavor and
        // any other network type looks up the lowest.
        String flavor = this.config.getNetworkType() == ConnectivityManager.TYPE_WIFI ? flavors[0] : flavors[flavors.length - 1];
        // Stored entries of kind 3 are tried before kind 1, each for the single flavor chosen
        // above.
        MediaAssetInfo assetInfo = this.assetStore.lookupDownloaded(assetId, 3, flavor);
        if (assetInfo != null) {
            this.checkAgeVerification(assetId);
            return assetInfo;
        }
        assetInfo = this.assetStore.lookupDownloaded(assetId, 1, flavor);
        if (assetInfo != null) {
            this.checkAgeVerification(assetId);
            return assetInfo;
        }
        // The network fetch gets the whole flavor list, not just the chosen flavor, and its result
        // is returned without the age-verification check.
        if (!this.config.isNetworkAvailable()) throw new MediaParseException("Network is unreachable with current settings");
        assetInfo = new FlavorFetcher(this.request.getStoreId()).fetch(flavors);
        // A null result, a null URL list or an empty URL list all end as MediaNotFoundException.
        if (assetInfo == null) throw new MediaNotFoundException(this.request);
        if (assetInfo.getUrls() == null) throw new MediaNotFoundException(this.request);
        if (!assetInfo.getUrls().isEmpty()) return assetInfo;
        throw new MediaNotFoundException(this.request);
    }
}
