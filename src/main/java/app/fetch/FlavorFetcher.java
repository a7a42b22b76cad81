package app.fetch;

import app.media.MediaAssetInfo;

import java.io.IOException;

import services.SubscriptionAssetService;

/**
 * Fetches a streamed asset's info from the subscription asset service, in one of the flavors.
 */
public final class FlavorFetcher {
    public final String assetId;

    public FlavorFetcher(String assetId) {
        this.assetId = assetId;
    }

    public MediaAssetInfo fetch(String[] flavors) throws IOException {
        return SubscriptionAssetService.requestAsset(Long.parseLong(this.assetId), flavors);
    }
}
