/*
 * Callable that reports whether the asset source's lease check passes. The source is consulted
 * only when prefetching is enabled and the network is available; otherwise the result is false
 * without asking it.
 */
package app.playback.asset;

import app.playback2.PlaybackEnvironment;

import java.util.concurrent.Callable;

public final class AvailabilityCheckTask implements Callable<Boolean> {
    public final PlaybackEnvironment resolver;
    public final boolean allowDownload;
    public final AssetSource assetResolver;

    public AvailabilityCheckTask(PlaybackEnvironment backend, AssetSource loader, boolean allowDownload) {
        this.resolver = backend;
        this.assetResolver = loader;
        this.allowDownload = allowDownload;
    }

    public Boolean checkAvailability() {
        Boolean result = false;
        if (resolver.isPrefetchEnabled() && resolver.isNetworkAvailable()) {
            // The allowDownload flag fixed at construction is passed straight to the lease check.
            result = assetResolver.checkLease(allowDownload);
        }
        return result;
    }

    @Override
    public Boolean call() {
        return checkAvailability();
    }
}
