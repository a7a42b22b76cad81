/*
 * Resolves the playable asset info for one media item by trying sources in a fixed order, where
 * the first hit wins: a readable local file named by the item's asset URL, then two asset-store
 * lookups for a flavor chosen by network type, then a network refetch. Each local or store hit
 * passes checkAgeVerification and acquireLease, inherited from AssetRequest, before it is
 * returned. A fetched result takes the lease with true. An id that is not numeric, missing
 * parameters or flavors, no network, or an empty fetch result all end in an exception instead of a
 * null return.
 */
package app.playback.asset;

import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import app.media.AssetInfo;
import app.media.MediaItem;
import app.media.MediaParseException;
import app.media.MediaNotFoundException;
import app.playback2.PlaybackEnvironment;

import app.util.UriValidator;

import app.fetch.RedownloadFetcher;

import app.cache.AssetResolver;

import java.io.File;
import java.io.IOException;

public final class AssetInfoLoader extends AssetRequest {

    public AssetInfoLoader(AssetRequestManager assetRequestManager,
                    MediaItem request,
                    PlaybackEnvironment config,
                    AssetSource assetSource,
                    boolean preferred,
                    FlavorSelector flavorSelector,
                    AssetResolver assetStore,
                    Looper looper,
                    RequestCallback listener,
                    AssetSource.AssetErrorListener errorListener) {
        super(assetRequestManager, request, config, assetSource, preferred, flavorSelector, assetStore, looper, listener, errorListener);
    }

    /**
     * The local file is checked before the parameters and flavors are validated, so a downloaded
     * item still loads when its request parameters are empty.
     */
    @Override
    public AssetInfo loadAsset()
            throws IOException {
        long assetId;
        String params;
        try {
            // A non-numeric id such as "abc" is wrapped in an IOException, so callers only need to
            // handle the declared exception type.
            assetId = Long.parseLong(request.getId());
        } catch (NumberFormatException e) {
            throw new IOException(e);
        }
        AssetInfo downloaded = loadDownloadedAsset(request, config);
        if (downloaded != null) {
            checkAgeVerification(assetId);
            // The lease-wait arguments here differ from those used for the two store hits below.
            acquireLease(shouldWaitForLease(true, false));
            return downloaded;
        }
        params = request.getParams();
        if (params == null || params.isEmpty()) {
            throw new IOException(new IllegalArgumentException("Invalid request parameters specified"));
        }
        String[] flavors = getFlavors();
        // This check also keeps flavors.length - 1 from becoming -1 when the flavor choice below
        // reads the array.
        if (flavors == null || flavors.length == 0) {
            throw new IOException(new IllegalStateException("No asset flavors specified"));
        }
        // Wi-Fi takes the first flavor and any other network type takes the last. With three
        // flavors, that is index 0 or index 2.
        String requestFlavor = config.getNetworkType() == ConnectivityManager.TYPE_WIFI ? flavors[0] : flavors[flavors.length - 1];
        // The store is queried twice with the same id and flavor. The lookup with 2 runs first and
        // the one with 6 second, and either hit returns immediately.
        AssetInfo preview = assetStore.lookupDownloaded(assetId, 2, requestFlavor);
        if (preview != null) {
            checkAgeVerification(assetId);
            acquireLease(shouldWaitForLease(false, true));
            return preview;
        }
        AssetInfo license = assetStore.lookupDownloaded(assetId, 6, requestFlavor);
        if (license != null) {
            checkAgeVerification(assetId);
            acquireLease(shouldWaitForLease(false, true));
            return license;
        }
        // The network is tested only after the store lookups, so stored assets still resolve while
        // offline.
        if (!config.isNetworkAvailable()) {
            throw new MediaParseException("Network is unreachable with current settings");
        }
        checkCaptivePortal();
        RedownloadFetcher command = new RedownloadFetcher("redownloadProduct", assetId, params);
        // The fetch receives every flavor, not only the one chosen for the store lookups.
        AssetInfo newStandardDefinition = command.fetch(flavors);
        // A result whose manifest URL is null or empty counts as not found, the same as a null
        // result.
        if (newStandardDefinition == null || newStandardDefinition.getManifestUrl() == null || newStandardDefinition.getManifestUrl().isEmpty()) {
            throw new MediaNotFoundException(request);
        } else {
            acquireLease(true);
            return newStandardDefinition;
        }
    }

    /**
     * Returns null when the asset URL is null or empty, the URI fails validation, the file is
     * missing or unreadable, or reading metadata throws. Otherwise it builds the info from the
     * file: the flavor is "HQ" when the item type is 1 and "720p" otherwise, the URL is a file
     * URI, and the size is the file length.
     */
    private static AssetInfo loadDownloadedAsset(
            MediaItem request, PlaybackEnvironment environment)
            {
        String uriString = request.getAssetUrl();
        if (uriString != null && !uriString.isEmpty()) {
            Uri uri = Uri.parse(uriString);
            if (UriValidator.isValid(uri)) {
                File file = new File(uri.getPath());
                if (!file.exists()) {
                    return null;
                }
                if (!file.canRead()) {
                    return null;
                }
                long assetId = Long.parseLong(request.getId());
                String flavor = request.getType() == 1 ? "HQ" : "720p";
                AssetInfo result = new AssetInfo(assetId, flavor, 1);
                Uri downloadUri = Uri.fromFile(file);
                result.setUrl(downloadUri.toString());
                result.setSize(file.length());
                AssetFileReader fileReader = new AssetFileReader(file);
                try {
                    // fillMetadata fills the result from the file. On any exception, null is
                    // returned instead.
                    fileReader.fillMetadata(result);
                    return result;
                } catch (IOException e) {
                } catch (InterruptedException e) {
                } catch (Exception e) {
                }
            }
        }
        return null;
    }
}
