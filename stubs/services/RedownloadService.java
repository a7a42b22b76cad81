/*
 * Stand-in for the store's redownload service, which gives a buyer the asset of a purchase again.
 * It is a purchase check and always refuses.
 */
package services;

import app.media.AssetInfo;

import java.io.IOException;

public final class RedownloadService {
    private RedownloadService() {
    }

    /**
     * Would run the command ("redownloadProduct", "paidRedownloadProduct") for the asset with the
     * purchase parameters; always refuses.
     */
    public static AssetInfo request(String command, long assetId, String params, String[] flavors) throws IOException {
        throw new IOException("Store " + command + " refused asset " + assetId);
    }
}
