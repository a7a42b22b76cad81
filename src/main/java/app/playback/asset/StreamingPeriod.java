package app.playback.asset;

import android.net.Uri;

import app.media.AssetException;
import app.media.MediaAssetInfo;
import app.media.MediaItem;
import app.playback2.PlaybackEnvironment;

import source.MediaPeriod;
import source.MediaSource;
import source.SampleStream;
import source.SequenceableLoader;
import source.TrackGroupArray;

import stream.ExtractorsFactory;
import stream.MediaSourceImpl;

import policy.DefaultLoadErrorPolicy;

import selection.TrackSelection;
import selection.TrackSelectionArray;

import allocation.Allocator;

import player.Player;
import player.PlaybackException;
import player.PlayerMessage;
import player.Timeline;

import config.StreamingConfig;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Period that first requests stream info for one item and only then builds the real source and
 * period. Until then mediaPeriod is null, and the delegating getters below throw
 * NullPointerException.
 */
public final class StreamingPeriod implements
    Player.EventListener,
    MediaPeriod,
    MediaPeriod.Callback,
    MediaSource.SourceInfoListener,
    PlayerMessage.PlaybackController,
    RequestCallback {
    /**
     * Index 0, because the wrapped source is built for this one item alone.
     */
    public static final MediaSource.MediaPeriodId FIRST_PERIOD_ID =
            new MediaSource.MediaPeriodId(0);
    public final MediaItem mediaItem;
    public final PlaybackEnvironment environment;
    public final Player player;
    public final MediaSource.SourceInfoListener sourceListener;
    public final MediaSource.MediaPeriodId periodId;
    public final Allocator allocator;
    public final String userAgent;
    public MediaSource mediaSource;
    public MediaPeriod mediaPeriod;
    public MediaPeriod.Callback callback;
    public Uri manifestUri;
    public Uri licenseUri;
    public Uri certificateUri;
    public final AtomicBoolean preparing;
    public final AtomicBoolean started;
    public final AtomicBoolean released;
    public final AtomicBoolean playing;
    public boolean isOffline ;
    public long preparePositionUs;
    public AssetException failure;
    public final AssetSource assetSource;
    public final AssetRequestManager assetRequestManager;

    public StreamingPeriod(final MediaItem mediaItem,
                    final String userAgent,
                    final PlaybackEnvironment environment,
                    final Player player,
                    final MediaSource.SourceInfoListener sourceListener,
                    final MediaSource.MediaPeriodId periodId,
                    final Allocator allocator,
                    final AssetSource assetSource,
                    final AssetRequestManager assetRequestManager) {
        this.mediaItem = mediaItem;
        this.userAgent = userAgent;
        this.environment = environment;
        this.player = player;
        this.sourceListener = sourceListener;
        this.periodId = periodId;
        this.allocator = allocator;
        this.assetSource = assetSource;
        this.assetRequestManager = assetRequestManager;
        this.preparing = new AtomicBoolean(false);
        this.started = new AtomicBoolean(false);
        this.released = new AtomicBoolean(false);
        this.playing = new AtomicBoolean(false);
        this.isOffline = false;
        // Registered here and removed only in release. Every constructed period must be released
        // to stop receiving player events.
        player.addListener(this);
    }

    /**
     * Prepares the period.
     *
     * @param callback             Receives callbacks from the period.
     * @param positionUs           The player's current playback position.
     */
    @Override
    public void prepare(final MediaPeriod.Callback callback,
                        long positionUs) {
        this.callback = callback;
        this.preparePositionUs = positionUs;
        // Remembered so onPlayWhenReadyChanged reacts only to real changes.
        boolean isPlaying = player.getPlayWhenReady();
        this.playing.set(isPlaying);
        this.preparing.set(true);
        // The request is forced when the player's current period is this one, or when the current
        // timeline has no windows.
        boolean force = player.getCurrentPeriodIndex() == periodId.periodIndex
                || player.getCurrentTimeline().isEmpty();
        this.assetRequestManager.requestAsset(mediaItem, this, force);
    }

    /**
     * Throws the asset request's failure, else the wrapped period's preparation error, if any.
     */
    @Override
    public void maybeThrowPrepareError()
            throws AssetException {
        if (failure != null) {
            throw failure;
        }
        if (mediaPeriod != null) {
            mediaPeriod.maybeThrowPrepareError();
        }
    }

    /**
     * The period is released before its source. The released flag then blocks any play-triggered
     * start afterwards.
     */
    public void release() {
        if (mediaSource != null) {
            if (mediaPeriod != null) {
                mediaSource.releasePeriod(mediaPeriod);
                mediaPeriod = null;
            }
            mediaSource.releaseSource();
            mediaSource = null;
        }
        this.callback = null;
        player.removeListener(this);
        released.set(true);
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return mediaPeriod.getTrackGroups();
    }

    @Override
    public long readDiscontinuity() {
        return mediaPeriod.readDiscontinuity();
    }

    @Override
    public long getBufferedPositionUs() {
        return mediaPeriod.getBufferedPositionUs();
    }

    @Override
    public long seekToUs(long positionUs) {
        return mediaPeriod.seekToUs(positionUs);
    }

    @Override
    public long getNextLoadPositionUs() {
        return mediaPeriod.getNextLoadPositionUs();
    }

    @Override
    public long selectTracks(TrackSelection[] tracks,
                             boolean[] mayRetainStreamFlags,
                             SampleStream[] streams,
                             boolean[] streamResetFlags,
                             long positionUs) {
        return mediaPeriod.selectTracks(tracks, mayRetainStreamFlags, streams,
                streamResetFlags, positionUs);
    }

    @Override
    public boolean continueLoading(long positionUs) {
        return mediaPeriod.continueLoading(positionUs);
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void discardBuffer(long positionUs) {
        mediaPeriod.discardBuffer(positionUs);
    }

    /**
     * Called when a new streaming info is available.
     *
     * @param item       The asset which was requested.
     * @param streamInfo The asset information.
     */
    @Override
    public void onSuccess(MediaItem item, MediaAssetInfo streamInfo) {
        final int status = streamInfo.getStatus();
        // Only a playable status with a non-null manifest URL starts streaming. Any other result
        // leaves the period waiting, and no error is raised.
        if (status == MediaAssetInfo.STATUS_PLAYABLE) {
            String url = streamInfo.getManifestUrl();
            String licenseUrl = streamInfo.getLicenseUrl();
            String certificateUrl = streamInfo.getCertificateUrl();
            if (url != null) {
                manifestUri = Uri.parse(url);
                // Empty license or certificate strings are treated as absent.
                licenseUri = licenseUrl != null && !licenseUrl.isEmpty()
                        ? Uri.parse(licenseUrl) : null;
                certificateUri = certificateUrl != null && !certificateUrl.isEmpty()
                        ? Uri.parse(certificateUrl) : null;
                isOffline = streamInfo.isOffline();
                startStreaming();
            }
        }
    }

    /**
     * Called when the asset load failed.
     *
     * @param item The asset which was requested.
     * @param exception   The load exception.
     */
    @Override
    public void onFailure(MediaItem item, IOException exception) {
        this.failure = (AssetException) new AssetException(exception.getMessage()).initCause(exception);
    }

    public void onPeriodReady(MediaPeriod mediaPeriod) {
        if (callback != null) {
            callback.onContinueLoadingRequested(this);
        }
    }

    @Override
    public void onSeekProcessed() {

    }

    /**
     * When playback is requested while this period is current, starts streaming the first time
     * and afterwards asks for the lease again if prefetching is enabled.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Acts only on a real change, only before release, and only while the player's current
        // period is this one.
        if (playing.get() != playWhenReady
                && !released.get()
                && player.getCurrentPeriodIndex() == periodId.periodIndex) {
            if (playWhenReady) {
                // The first play request starts streaming through a player message. Later ones
                // only refresh the lease, and only when prefetch is enabled.
                if (started.compareAndSet(false, true)) {
                    this.player.sendMessage(new Player.Message(this, 1, null));
                } else if (environment.isPrefetchEnabled()) {
                    this.player.sendMessage(new Player.Message(this, 2, true));
                }
            }
            this.playing.set(playWhenReady);
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onPlayerError(PlaybackException error) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups,
                                TrackSelectionArray trackSelections) {

    }

    /**
     * Forwards the refreshed timeline and creates the wrapped period on the first call.
     *
     * @param source    The source reporting the change.
     * @param timeline  The new timeline information.
     * @param manifest  The new manifest. May be null.
     */
    @Override
    public void onSourceInfoRefreshed(MediaSource source,
                                      Timeline timeline,
                                      final Object manifest) {
        sourceListener.onSourceInfoRefreshed(source, timeline, manifest);
        // The wrapped period is created once, on the first refresh, because mediaSource exists
        // only after startStreaming. Later refreshes are just forwarded.
        if (this.mediaPeriod == null) {
            this.mediaPeriod = this.mediaSource.createPeriod(FIRST_PERIOD_ID, allocator);
            // Prepared at the position captured in prepare. Its callbacks come back through
            // onPrepared and onContinueLoadingRequested.
            this.mediaPeriod.prepare(this, preparePositionUs);
        }
    }

    private void startStreaming() {
        // Play can be requested before the asset info arrives; streaming waits for it, a released
        // period never streams, and a period streams from one source only.
        if (manifestUri == null || released.get() || mediaSource != null) {
            return;
        }
        // Set before the source is built, so a later play request takes the lease path instead of
        // starting again.
        this.started.set(true);
        MediaSource mediaSource = new MediaSourceImpl(
                manifestUri,
                new StreamingConfig(userAgent, environment, null, mediaItem.getLocalPath(),
                        licenseUri, certificateUri, isOffline),
                ExtractorsFactory.DEFAULT, 3, null, null, new DefaultLoadErrorPolicy());
        this.mediaSource = mediaSource;
        // Prepared with this object as listener, so the first timeline refresh creates the wrapped
        // period.
        mediaSource.prepareSource(this.player, false, this);
    }

    @Override
    public void onMessage(int messageType, Object message) {
        // Type 1 is sent for the first play request. Type 2 is sent for later ones while prefetch
        // is enabled.
        switch (messageType) {
            case 1: {
                startStreaming();
            } break;
            case 2: {
                assetRequestManager.requestLeaseQuietly(true);
            } break;
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPrepared(MediaPeriod mediaPeriod) {
        if (callback != null) {
            callback.onPrepared(this);
        }
    }

    @Override
    public void onContinueLoadingRequested(SequenceableLoader source) {
        // The loader must be a MediaPeriod. Any other type throws ClassCastException.
        onPeriodReady((MediaPeriod) source);
    }
}
