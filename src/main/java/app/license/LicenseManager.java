package app.license;

import app.media.MediaAssetInfo;
import app.playback.asset.AssetSource;
import app.playback2.PlaybackEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;

import services.LeaseService;
import services.SubscriptionAssetService;

/**
 * The asset source the engine builds: holds the playback lease and fetches streamed assets, both
 * through their services.
 */
public final class LicenseManager implements AssetSource {
    public final PlaybackEnvironment environment;

    /**
     * The engine passes itself as the error listener; the requests report to it, this class does
     * not.
     */
    public LicenseManager(PlaybackEnvironment environment, AssetSource.AssetErrorListener errorListener) {
        this.environment = environment;
    }

    /**
     * True when the lease service grants the lease.
     */
    @Override
    public boolean checkLease(boolean required) {
        try {
            LeaseService.acquireLease(this.environment.getSessionId(), required);
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * A required lease is taken first; a refusal of either fails the fetch.
     */
    @Override
    public MediaAssetInfo fetchAsset(long assetId, String[] flavors, boolean leaseRequired) {
        if (leaseRequired && !this.checkLease(true)) {
            throw new IllegalStateException("No playback lease for asset " + assetId);
        }
        try {
            return SubscriptionAssetService.requestAsset(assetId, flavors);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public String getName() {
        return "LicenseManager";
    }
}
