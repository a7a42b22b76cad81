/*
 * Resolves asset info for kind-3 items when prefetch is enabled, trying local sources before the
 * network. The order is a direct URL in the request, a downloaded file named by the item's asset
 * URL, a stored kind-3 entry in the resolver, and finally AssetSource.fetchAsset. The
 * downloaded-file and stored paths run the age-verification check and then acquireLease() before
 * returning. The network path first checks connectivity and the captive portal. Any path that ends
 * with no info or no URLs fails with MediaNotFoundException.
 */
package app.playback.asset;

import android.net.Uri;
import android.os.Looper;
import android.os.OperationCanceledException;

import app.cache.AssetResolver;
import app.media.MediaAssetInfo;
import app.media.MediaFileNotFound;
import app.media.MediaFileUnreadable;
import app.media.MediaItem;
import app.media.MediaNotFoundException;
import app.media.MediaParseException;
import app.media.SinfException;
import app.playback2.PlaybackEnvironment;
import app.util.UriValidator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class OfflineAssetRequest
        extends AssetRequest {
    public OfflineAssetRequest(AssetRequestManager assetRequestManager, MediaItem mediaItem, PlaybackEnvironment playbackEnvironment, FlavorSelector flavorSelector, AssetSource assetSource, boolean leaseRequired, AssetResolver assetResolver, Looper looper, RequestCallback requestCallback, AssetSource.AssetErrorListener assetErrorListener) {
        super(assetRequestManager, mediaItem, playbackEnvironment, assetSource, leaseRequired, flavorSelector, assetResolver, looper, requestCallback, assetErrorListener);
    }

    /**
     * Returns null, letting the caller fall through to the other sources, when the asset URL is
     * null, empty or rejected by UriValidator. It also returns null when the file is missing or
     * unreadable, or when reading its metadata fails. loadAsset parses the store id before calling
     * this, so parseLong here does not throw on that path. The flavor is "HQ" for type 1 and
     * "720p" otherwise.
     */
    public static MediaAssetInfo buildFromDownloadedFile(MediaItem mediaItem, PlaybackEnvironment playbackEnvironment) {
        String url = mediaItem.getAssetUrl();
        if (url != null) {
            if (url.isEmpty()) {
                return null;
            }
            Uri uri = Uri.parse(url);
            if (!UriValidator.isValid(uri)) {
                return null;
            }
            File file = new File(uri.getPath());
            if (!file.exists()) {
                MediaFileNotFound mediaFileNotFound = new MediaFileNotFound(mediaItem, 3);
                return null;
            }
            if (!file.canRead()) {
                MediaFileUnreadable mediaFileUnreadable = new MediaFileUnreadable(mediaItem, 3);
                return null;
            }
            long assetId = Long.parseLong(mediaItem.getStoreId());
            String flavor = mediaItem.getType() == 1 ? "HQ" : "720p";
            MediaAssetInfo mediaAssetInfo = new MediaAssetInfo(assetId, flavor, 3);
            mediaAssetInfo.setUrl(Uri.fromFile(file).toString());
            mediaAssetInfo.setSize(file.length());
            AssetFileReader assetFileReader = new AssetFileReader(file);
            try {
                assetFileReader.fillMetadata(mediaAssetInfo);
            }
            catch (IOException iOException) {
                SinfException sinfException = new SinfException(mediaItem, iOException.getMessage());
                return null;
            }
            catch (Exception exception) {
                SinfException sinfException = new SinfException(mediaItem, exception.getMessage());
                return null;
            }
            return mediaAssetInfo;
        }
        return null;
    }

    /**
     * Same steps as NetworkAssetRequest.buildFromRequestParams: only type-7 items with a non-empty
     * URL qualify, the asset id is 0 when the store id does not parse, and the flavor is "480p"
     * since the type is 7.
     */
    private static MediaAssetInfo buildFromRequestParams(MediaItem mediaItem) {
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
        MediaAssetInfo mediaAssetInfo = OfflineAssetRequest.buildFromRequestParams(this.request);
        if (mediaAssetInfo != null) {
            return mediaAssetInfo;
        }
        long assetId;
        try {
            // Direct-URL items are returned before this parse, so only the other paths require a
            // numeric store id.
            assetId = Long.parseLong(this.request.getStoreId());
        }
        catch (NumberFormatException numberFormatException) {
            throw new IOException(numberFormatException);
        }
        MediaAssetInfo downloadedInfo = OfflineAssetRequest.buildFromDownloadedFile(this.request, this.config);
        // stays false only when fetching from the source was cancelled
        boolean completed = false;
        boolean fromDownload = downloadedInfo != null;
        if (fromDownload) {
            // shouldWaitForLease() returns false in the base class, so the lease check is only
            // started, not awaited.
            boolean shouldWait = this.shouldWaitForLease(fromDownload, false);
            Object[] formatArgs = new Object[]{assetId, this.request.getTitle(), Boolean.toString(shouldWait)};
            String.format("Using asset info from download: id = %d, title = %s, shouldWaitForLease = %s", formatArgs);
            // The age check runs before the lease, so a blocked item throws without starting a
            // lease check.
            this.checkAgeVerification(assetId);
            this.acquireLease(shouldWait);
            return downloadedInfo;
        }
        String[] flavors = this.getFlavors();
        if (flavors == null || flavors.length == 0) {
            throw new IOException(new IllegalStateException("No asset flavors specified"));
        }
        String.format("Requesting asset: id = %d, title = %s, flavors = %s", assetId, this.request.getTitle(), Arrays.toString(flavors));
        // Network type 1 is ConnectivityManager.TYPE_WIFI: Wi-Fi takes the first, highest flavor
        // and other networks the last, lowest one.
        String flavor = this.config.getNetworkType() == 1 ? flavors[0] : flavors[flavors.length - 1];
        // Only kind 3 is looked up here, whereas the network request also tries kind 1.
        MediaAssetInfo assetInfo = this.assetStore.lookupDownloaded(assetId, 3, flavor);
        boolean fromStore = assetInfo != null;
        if (fromStore) {
            boolean shouldWait = this.shouldWaitForLease(false, fromStore);
            Boolean.toString(shouldWait);
            this.checkAgeVerification(assetId);
            this.acquireLease(shouldWait);
            completed = true;
        } else {
            if (!this.config.isNetworkAvailable()) throw new MediaParseException("Network is unreachable with current settings");
            // Runs only after isNetworkAvailable() passes, and throws MediaParseException if the
            // probe URL is also unreachable.
            this.checkCaptivePortal();
            try {
                // The source receives the full flavor list and this request's leaseRequired flag.
                assetInfo = this.source.fetchAsset(assetId, flavors, this.leaseRequired);
                completed = true;
            }
            catch (OperationCanceledException operationCanceledException) {
                operationCanceledException.toString();
            }
            catch (Exception exception) {
                exception.toString();
                completed = true;
            }
        }
        if (assetInfo == null || assetInfo.getUrls() == null || assetInfo.getUrls().isEmpty()) {
            throw new MediaNotFoundException(this.request);
        }
        return assetInfo;
    }
}
