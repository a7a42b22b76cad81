/*
 * Hands one purchased asset's redownload request (command, asset id and params, fixed at
 * construction) to the store's redownload service and returns the asset info it gives.
 */
package app.fetch;

import app.media.AssetInfo;

import java.io.IOException;

import services.RedownloadService;

/**
 * Fetches a purchased asset's info again from the store's redownload service.
 */
public final class RedownloadFetcher {
    public final String command;
    public final long assetId;
    public final String params;

    public RedownloadFetcher(String command, long assetId, String params) {
        this.command = command;
        this.assetId = assetId;
        this.params = params;
    }

    /**
     * Each call sends a new request with the given flavors, and any IOException from the service
     * reaches the caller.
     */
    public AssetInfo fetch(String[] flavors) throws IOException {
        return RedownloadService.request(this.command, this.assetId, this.params, flavors);
    }
}
