package app.playback.asset;

import app.media.MediaItem;
import app.playback2.DrmSessionManager;
import app.playback2.PlaybackEnvironment;

import source.MediaSource;

import app.cache.AssetResolver;

import config.PlaybackConfig;

public abstract class MediaSourceFactory {

    /**
     * Every item maps to a SingleItemMediaSource. Its user agent and environment come from the
     * config argument.
     */
    public static MediaSource create(MediaItem item,
                              PlaybackConfig user,
                              PlaybackEnvironment backend,
                              AssetRequestManager errorHandler,
                              AssetResolver loader,
                              DrmSessionManager drm,
                              AssetSource controller) {
        MediaSource source = null;
        item.getTitle();
        source = new SingleItemMediaSource(item, user.getUserAgent(), user.getPlaybackEnvironment(), controller, errorHandler);
        return source;
    }
}
