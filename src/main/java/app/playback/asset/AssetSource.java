/*
 * Declares where asset info is fetched and leases checked, plus a listener for numeric error codes
 * with detail text.
 */
package app.playback.asset;

import app.media.MediaAssetInfo;

public interface AssetSource {
    boolean checkLease(boolean required);

    MediaAssetInfo fetchAsset(long assetId, String[] flavors, boolean leaseRequired);

    String getName();

    interface AssetErrorListener {
        void reportError(int errorCode, String detail);
    }

}
