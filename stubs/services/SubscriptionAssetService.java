/*
 * Stand-in for the subscription asset service, which gives a subscriber the streaming info of an
 * asset. It is a purchase check and always refuses.
 */
package services;

import app.media.MediaAssetInfo;

import java.io.IOException;

public final class SubscriptionAssetService {
    private SubscriptionAssetService() {
    }

    /**
     * Would return the asset's info in one of the flavors; always refuses.
     */
    public static MediaAssetInfo requestAsset(long assetId, String[] flavors) throws IOException {
        throw new IOException("Subscription asset service refused asset " + assetId);
    }
}
