package app.playback.asset;

import android.util.SparseArray;

import com.apple.android.music.playback.queue.PlaybackQueue;

import player.Timeline;

import source.MediaSource;

/**
 * Listens to the child source of one queue index: keeps its timeline at that index and republishes
 * the queue's timeline under the parent source.
 */
public final class ItemSourceListener implements MediaSource.SourceInfoListener {
    public final QueueMediaSource parent;
    public final PlaybackQueue queue;
    public final int periodIndex;
    public final SparseArray<Timeline> timelines;
    public final MediaSource.SourceInfoListener parentListener;

    public ItemSourceListener(QueueMediaSource parent, PlaybackQueue queue, int periodIndex, SparseArray<Timeline> timelines, MediaSource.SourceInfoListener parentListener) {
        this.parent = parent;
        this.queue = queue;
        this.periodIndex = periodIndex;
        this.timelines = timelines;
        this.parentListener = parentListener;
    }

    @Override
    public void onSourceInfoRefreshed(MediaSource source, Timeline timeline, Object manifest) {
        this.timelines.put(this.periodIndex, timeline);
        this.parentListener.onSourceInfoRefreshed(this.parent, new QueueTimeline(this.queue, this.timelines), manifest);
    }
}
