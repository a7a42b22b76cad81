/*
 * Exposes a playback queue as one media source whose periods are the queue's entries, keyed by
 * period index. Child sources are created lazily in createPeriod and kept in three index-keyed
 * arrays for sources, periods and timelines. The timelines array is shared with every
 * QueueTimeline and ItemSourceListener. prepareSource must run first, because it supplies the
 * player and listener that createPeriod hands to each child. releasePeriod tears down one index,
 * and releaseSource tears down all of them and detaches from the queue.
 */
package app.playback.asset;

import android.util.SparseArray;

import app.media.MediaItem;
import app.media.QueueEntry;
import app.playback2.DrmSessionManager;
import app.playback2.PlaybackEnvironment;

import com.apple.android.music.playback.queue.PlaybackQueue;
import com.apple.android.music.playback.queue.PlaybackQueueItem;

import player.Player;
import player.Timeline;

import source.MediaPeriod;
import source.MediaSource;

import allocation.Allocator;

import app.cache.AssetResolver;

import config.PlaybackConfig;

public final class QueueMediaSource implements MediaSource, PlaybackQueue.QueueListener {
    /**
     * At most one child source per period index; an entry is removed when its period is released.
     */
    public final SparseArray<MediaSource> sources = new SparseArray<>();
    public final SparseArray<MediaPeriod> periods = new SparseArray<>();
    /**
     * Passed by reference to each QueueTimeline and ItemSourceListener, so a timeline stored here
     * for an index is seen by timelines that were already published.
     */
    public final SparseArray<Timeline> timelines = new SparseArray<>();
    public final PlaybackQueue queue;
    public final PlaybackConfig playbackConfig;
    public final AssetResolver assetStore;
    public final AssetRequestManager assetRequestManager;
    public final PlaybackEnvironment environment;
    public AssetSource assetSource;
    public SourceInfoListener sourceListener;
    public Player player;

    public QueueMediaSource(PlaybackQueue queue,
                     PlaybackConfig playbackConfig,
                     AssetResolver assetStore,
                     AssetRequestManager assetRequestManager,
                     AssetSource assetSource,
                     DrmSessionManager drm,
                     PlaybackEnvironment environment) {
        this.queue = queue;
        this.playbackConfig = playbackConfig;
        this.assetStore = assetStore;
        this.assetRequestManager = assetRequestManager;
        this.assetSource = assetSource;
        this.environment = environment;
    }

    @Override
    public void prepareSource(Player player, boolean isTopLevelSource, SourceInfoListener listener) {
        this.player = player;
        this.sourceListener = listener;
        this.queue.addListener(this);
        QueueTimeline placeHolderTimeline = new QueueTimeline(queue, timelines);
        this.sourceListener.onSourceInfoRefreshed(this, placeHolderTimeline, null);
    }

    @Override
    public void maybeThrowPrepareError() {
        // Asks each child in turn, so the first child that holds an error throws it.
        int sourceCount = sources.size();
        for (int i = 0; i < sourceCount; i++) {
            MediaSource source = sources.valueAt(i);
            source.maybeThrowPrepareError();
        }
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId periodId, Allocator allocator) {
        int periodIndex = periodId.periodIndex;
        // An existing child is reused, so a second period at the same index does not create a
        // second source.
        MediaSource source = sources.get(periodIndex);
        if (source == null) {
            QueueEntry entry = queue.getEntry(periodIndex);
            if (entry == null) {
                // An index with no queue entry gets a FailingMediaPeriod instead of a null return.
                return new FailingMediaPeriod(periodIndex);
            }
            source = createChildSource(entry.getItem());
            // The child is prepared with a listener bound to this index before it is stored, and
            // its timeline reports land in the shared timelines array.
            source.prepareSource(player, false,
                    new ItemSourceListener(this, queue, periodIndex, timelines, sourceListener));
            sources.put(periodIndex, source);
        }
        MediaPeriod period = source.createPeriod(periodId, allocator);
        // Only the latest period per index is tracked, and releasePeriod finds it by identity.
        periods.put(periodIndex, period);
        return period;
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        // Looks the period up by value; a period this source did not hand out is ignored.
        int position = periods.indexOfValue(mediaPeriod);
        if (position < 0) {
            return;
        }
        int periodIndex = periods.keyAt(position);
        if (periodIndex < 0) {
            return;
        }
        MediaSource source = sources.get(periodIndex);
        source.releasePeriod(mediaPeriod);
        // Releasing the period also releases its whole child source, so a later createPeriod for
        // the same index builds and prepares a new one.
        source.releaseSource();
        periods.remove(periodIndex);
        sources.remove(periodIndex);
        timelines.remove(periodIndex);
    }

    @Override
    public void releaseSource() {
        int size = sources.size();
        // Walk backwards so removing an entry does not shift the ones still to visit
        for (int i = size - 1; i >= 0; i--) {
            int key = sources.keyAt(i);
            MediaSource source = sources.valueAt(i);
            MediaPeriod period = periods.get(key);
            if (period != null) {
                source.releasePeriod(period);
                periods.remove(key);
            }
            source.releaseSource();
            sources.remove(key);
            timelines.remove(key);
        }
        // Clearing the listener makes later onQueueChanged calls do nothing until prepareSource
        // runs again.
        this.player = null;
        this.sourceListener = null;
        this.queue.removeListener(this);
    }

    public final MediaSource createChildSource(final MediaItem item) {
        // The DRM session manager is passed as null for every child.
        return MediaSourceFactory.create(item, playbackConfig, this.environment, assetRequestManager, assetStore, null, assetSource);
    }

    /**
     * Only onQueueChanged reacts to queue events; this and the other listener callbacks are empty.
     */
    @Override
    public void onQueueReplaced(PlaybackQueue queue, int insertionType) {
    }

    @Override
    public void onQueueItemsChanged(PlaybackQueue queue, int type) {
    }

    @Override
    public void onRepeatModeChanged(PlaybackQueue queue, int mode) {
    }

    @Override
    public void onEntryUpdated(PlaybackQueue queue, QueueEntry entry) {
    }

    @Override
    public void onItemAdded(PlaybackQueue queue, int itemType, int insertionType, int containerType) {
    }

    @Override
    public void onShuffleModeChanged(PlaybackQueue queue, int mode) {
    }

    @Override
    public void onQueueChanged(PlaybackQueue queue) {
        if (sourceListener != null) {
            QueueTimeline placeHolderTimeline = new QueueTimeline(queue, timelines);
            sourceListener.onSourceInfoRefreshed(this, placeHolderTimeline, null);
        }
    }

    @Override
    public void onQueueError(PlaybackQueue queue, Exception error) {
    }

    @Override
    public void onItemError(PlaybackQueue queue, PlaybackQueueItem item, Exception error) {
    }
}
