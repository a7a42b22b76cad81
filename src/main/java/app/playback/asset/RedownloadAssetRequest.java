/*
 * Resolves asset info for kind-2 items. loadAsset() needs a numeric store id and then tries
 * sources in order. First comes a local file named by the item's asset URL, then stored resolver
 * entries of kinds 2, 6 and 1 for one chosen flavor, and finally a RedownloadFetcher call built
 * from the item's params. Every local or stored hit runs the age-verification check and then
 * acquireLease(). A fetched result waits for the lease before it is returned.
 */
package app.playback.asset;

import android.net.Uri;
import android.os.Looper;

import app.cache.AssetResolver;
import app.fetch.RedownloadFetcher;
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

public final class RedownloadAssetRequest
        extends AssetRequest {
    public RedownloadAssetRequest(AssetRequestManager assetRequestManager, MediaItem mediaItem, PlaybackEnvironment playbackEnvironment, AssetSource assetSource, boolean leaseRequired, FlavorSelector flavorSelector, AssetResolver assetResolver, Looper looper, RequestCallback requestCallback, AssetSource.AssetErrorListener assetErrorListener) {
        super(assetRequestManager, mediaItem, playbackEnvironment, assetSource, leaseRequired, flavorSelector, assetResolver, looper, requestCallback, assetErrorListener);
    }

    /**
     * Returns null when the asset URL is null, empty or rejected by UriValidator, when the file is
     * missing or unreadable, or when metadata reading fails, and loadAsset then tries the stored
     * entries. parseLong is reached only after loadAsset has parsed the same store id. The flavor
     * is "HQ" for type 1 and "720p" otherwise.
     */
    private static MediaAssetInfo buildFromLocalFile(MediaItem mediaItem, PlaybackEnvironment playbackEnvironment) {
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
                MediaFileNotFound mediaFileNotFound = new MediaFileNotFound(mediaItem, 1);
                return null;
            }
            if (!file.canRead()) {
                MediaFileUnreadable mediaFileUnreadable = new MediaFileUnreadable(mediaItem, 1);
                return null;
            }
            long assetId = Long.parseLong(mediaItem.getStoreId());
            String flavor = mediaItem.getType() == 1 ? "HQ" : "720p";
            MediaAssetInfo mediaAssetInfo = new MediaAssetInfo(assetId, flavor, 1);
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

    @Override
    public MediaAssetInfo loadAsset() throws IOException {
        long assetId;
        try {
            assetId = Long.parseLong(this.request.getStoreId());
        }
        catch (NumberFormatException numberFormatException) {
            throw new IOException(numberFormatException);
        }
        // A local file is used even when the item carries no params; params are checked only for
        // the later paths.
        MediaAssetInfo mediaAssetInfo = RedownloadAssetRequest.buildFromLocalFile(this.request, this.config);
        if (mediaAssetInfo != null) {
            Object[] formatArgs = new Object[]{assetId, this.request.getTitle()};
            String.format("Using asset info from download: id = %d, title = %s", formatArgs);
            this.checkAgeVerification(assetId);
            boolean shouldWait = this.shouldWaitForLease(true, false);
            this.acquireLease(shouldWait);
            return mediaAssetInfo;
        }
        String params = this.request.getParams();
        // An item without params fails here, before any stored entry is consulted.
        if (params == null || params.isEmpty()) {
            throw new IOException(new IllegalArgumentException("Invalid request parameters specified"));
        }
        String[] flavors = this.getFlavors();
        if (flavors == null || flavors.length == 0) {
            throw new IOException(new IllegalStateException("No asset flavors specified"));
        }
        String.format("Requesting asset: id = %d, title = %s, params = %s, flavors = %s", assetId, this.request.getTitle(), params, Arrays.toString(flavors));
        // Network type 1 is ConnectivityManager.TYPE_WIFI: Wi-Fi takes the first, highest flavor
        // and other networks the last, lowest one.
        String flavor = this.config.getNetworkType() == 1 ? flavors[0] : flavors[flavors.length - 1];
        mediaAssetInfo = this.assetStore.lookupDownloaded(assetId, 2, flavor);
        if (mediaAssetInfo != null) {
            this.checkAgeVerification(assetId);
            boolean shouldWait = this.shouldWaitForLease(false, true);
            this.acquireLease(shouldWait);
            return mediaAssetInfo;
        }
        mediaAssetInfo = this.assetStore.lookupDownloaded(assetId, 6, flavor);
        if (mediaAssetInfo != null) {
            this.checkAgeVerification(assetId);
            boolean shouldWait = this.shouldWaitForLease(false, true);
            this.acquireLease(shouldWait);
            return mediaAssetInfo;
        }
        // Kind-1 entries start the lease check without waiting. This has the same effect as the
        // base-class shouldWaitForLease() calls above.
        mediaAssetInfo = this.assetStore.lookupDownloaded(assetId, 1, flavor);
        if (mediaAssetInfo != null) {
            this.checkAgeVerification(assetId);
            this.acquireLease(false);
            return mediaAssetInfo;
        }
        // The captive-portal probe runs only after the general network check passes.
        if (!this.config.isNetworkAvailable()) throw new MediaParseException("Network is unreachable with current settings");
        this.checkCaptivePortal();
        mediaAssetInfo = new RedownloadFetcher("paidRedownloadProduct", assetId, params).fetch(flavors);
        if (mediaAssetInfo == null) throw new MediaNotFoundException(this.request);
        if (mediaAssetInfo.getUrls() == null) throw new MediaNotFoundException(this.request);
        if (mediaAssetInfo.getUrls().isEmpty()) throw new MediaNotFoundException(this.request);
        // Blocks the worker thread until the lease check finishes, provided prefetch is enabled
        // and a lease is required. If the check fails, the IOException reaches run(), and the
        // caller gets onFailure instead of this info.
        this.acquireLease(true);
        return mediaAssetInfo;
    }
}
