/*
 * Serves one media item as a media source. Preparing it publishes a placeholder timeline at once.
 * Each createPeriod builds a new StreamingPeriod with this source as its listener, and later
 * timeline updates from that period are relayed to this source's own listener. releasePeriod and
 * releaseSource only release the period or drop references.
 */
package app.playback.asset;

import app.media.MediaItem;
import app.playback2.PlaybackEnvironment;

import source.MediaPeriod;
import source.MediaSource;
import source.SinglePeriodTimeline;

import allocation.Allocator;

import player.Player;
import player.Timeline;

/**
 * A {@link MediaSource} that wraps a given stream media item.
 */
public final class SingleItemMediaSource implements MediaSource, MediaSource.SourceInfoListener {
    public final String userAgent;
    public final PlaybackEnvironment environment;
    public final MediaItem mediaItem;
    public final AssetSource assetSource;
    public final AssetRequestManager assetRequestManager;
    public Player player;
    public SourceInfoListener listener;

    public SingleItemMediaSource(final MediaItem mediaItem,
                          final String userAgent,
                          final PlaybackEnvironment environment,
                          final AssetSource assetSource,
                          final AssetRequestManager assetRequestManager) {
        this.mediaItem = mediaItem;
        this.userAgent = userAgent;
        this.environment = environment;
        this.assetSource = assetSource;
        this.assetRequestManager = assetRequestManager;
    }

    @Override
    public void prepareSource(Player player,
                              boolean isTopLevelSource,
                              SourceInfoListener listener) {
        this.player = player;
        this.listener = listener;
        // Published before any asset is loaded, so the player has a timeline whose durations are
        // TIME_UNSET until the streaming period reports a real one.
        Timeline placeholder = new SinglePeriodTimeline(Timeline.TIME_UNSET,
                Timeline.TIME_UNSET,
                0,
                0,
                false,
                true);
        this.listener.onSourceInfoRefreshed(this, placeholder, null);

    }

    @Override
    public void maybeThrowPrepareError() {
        // do nothing
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId periodId, Allocator allocator) {
        // Uses the player stored by prepareSource, so that call must come first.
        return new StreamingPeriod(mediaItem,
                userAgent,
                environment,
                player,
                this,
                periodId,
                allocator,
                assetSource,
                assetRequestManager);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        // The cast holds only for periods returned by createPeriod.
        StreamingPeriod period = (StreamingPeriod) mediaPeriod;
        period.release();
    }

    @Override
    public void releaseSource() {
        // Periods still open are not released here; that happens only through releasePeriod.
        listener = null;
        player = null;
    }

    @Override
    public void onSourceInfoRefreshed(MediaSource source,
                                      Timeline timeline,
                                      Object manifest) {
        // Relays with this object as the source, so the upstream listener sees one source rather
        // than the inner one. Nothing is relayed after releaseSource.
        if (listener != null) {
            listener.onSourceInfoRefreshed(this, timeline, manifest);
        }
    }
}
