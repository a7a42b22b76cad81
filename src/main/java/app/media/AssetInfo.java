package app.media;

/**
 * The asset info that the store lookup and the redownload fetcher return; AssetInfoLoader uses
 * this name.
 */
public class AssetInfo extends MediaAssetInfo {
    public AssetInfo(long assetId, String flavor, int tag) {
        super(assetId, flavor, tag);
    }
}
