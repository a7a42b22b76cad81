package app.cache;

import android.net.Uri;

import app.media.AssetInfo;
import app.media.MediaItem;
import app.playback.asset.AssetFileReader;
import app.playback2.PlaybackEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Finds the downloaded asset files of items. Files live in the player cache's "downloads"
 * directory, each named "assetId-tag-flavor"; an item whose asset failed is not offered again.
 */
public class AssetResolver {
    public final File downloadDir;
    public final Set<String> failedIds = new CopyOnWriteArraySet<>();

    public AssetResolver(PlaybackEnvironment environment) {
        File cacheDir = environment.getPlayerCacheDir();
        this.downloadDir = cacheDir != null ? new File(cacheDir, "downloads") : null;
    }

    public boolean hasOfflineAsset(MediaItem item) {
        if (this.downloadDir == null || item.getStoreId() == null || this.failedIds.contains(item.getId())) {
            return false;
        }
        String prefix = item.getStoreId() + "-";
        String[] names = this.downloadDir.list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void markFailed(MediaItem item) {
        this.failedIds.add(item.getId());
    }

    /**
     * The info of the downloaded file "assetId-tag-flavor", with its size and what AssetFileReader
     * reads; null when there is no such file or it cannot be read.
     */
    public AssetInfo lookupDownloaded(long assetId, int tag, String flavor) {
        File file = this.downloadDir == null ? null : new File(this.downloadDir, assetId + "-" + tag + "-" + flavor);
        if (file == null || !file.isFile() || !file.canRead()) {
            return null;
        }
        AssetInfo info = new AssetInfo(assetId, flavor, tag);
        info.setUrl(Uri.fromFile(file).toString());
        info.setSize(file.length());
        try {
            new AssetFileReader(file).fillMetadata(info);
        } catch (IOException | InterruptedException exception) {
            return null;
        }
        return info;
    }
}
