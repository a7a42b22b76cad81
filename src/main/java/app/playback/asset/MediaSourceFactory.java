/*
 * Builds the child media source for a queue item as a SingleItemMediaSource. It takes the user
 * agent and the environment from the playback config and passes along the asset source and the
 * request manager.
 */
package app.playback.asset;

import app.media.MediaItem;
import app.playback2.DrmSessionManager;
import app.playback2.PlaybackEnvironment;

import source.MediaSource;

import app.cache.AssetResolver;

import config.PlaybackConfig;

public abstract class MediaSourceFactory {

    public static MediaSource create(MediaItem item,
                              PlaybackConfig playbackConfig,
                              PlaybackEnvironment environment,
                              AssetRequestManager assetRequestManager,
                              AssetResolver assetStore,
                              DrmSessionManager drm,
                              AssetSource assetSource) {
        return new SingleItemMediaSource(item, playbackConfig.getUserAgent(), playbackConfig.getPlaybackEnvironment(), assetSource, assetRequestManager);
    }
}
