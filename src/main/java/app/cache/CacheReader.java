package app.cache;

/**
 * The engine's reader of cached assets over the asset resolver. It holds nothing open, so close has
 * nothing to release.
 */
public final class CacheReader {
    public CacheReader(AssetResolver assetResolver) {
    }

    public void close() {
    }
}
