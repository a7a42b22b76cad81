package app.playback.metadata;

import app.cache.AssetResolver;
import app.cache.CacheReader;
import app.playback.asset.BandwidthEstimator;
import app.playback2.PlaybackEnvironment;

import config.PlaybackConfig;

/**
 * The data-source factory the engine hands to QueueMediaSource: it gives the media sources the
 * user agent and the environment.
 */
public final class MetadataLoader implements PlaybackConfig {
    public final PlaybackEnvironment environment;

    /**
     * Only the environment is used; nothing asks this factory for the cache, the resolver or the
     * bandwidth meter.
     */
    public MetadataLoader(PlaybackEnvironment environment, CacheReader cacheReader, AssetResolver assetResolver, BandwidthEstimator bandwidthEstimator) {
        this.environment = environment;
    }

    @Override
    public String getUserAgent() {
        return this.environment.getUserAgent();
    }

    @Override
    public PlaybackEnvironment getPlaybackEnvironment() {
        return this.environment;
    }
}
