package com.apple.android.music.playback.queue;

import app.media.QueueEntry;

import reporting.ItemUpdate;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Items receive the queue in start and hand it to CatalogQuery for their stored rows. A released
 * item checks it for null before purging.
 */
public interface PlaybackQueue {
    void addListener(QueueListener listener);

    void awaitIdle();

    void bindItemUpdate(ItemUpdate itemUpdate, int index);

    int findFirstPlayable();

    SQLiteDatabase getDatabase();

    QueueEntry getItemAt(int index);

    long getItemKey(int index);

    List getItems();

    int getNextIndexForNav(int index);

    int getNextPosition(int index);

    int getPosition();

    int getPreviousIndex(int index);

    int getRepeatState();

    int getShuffleState();

    int getSize();

    int indexOfItemKey(long key);

    int indexOfKey(long key);

    boolean isPlayableAt(int index);

    boolean isPlaybackActive();

    boolean isReady();

    void postCacheUpdate(int from, int to);

    void postLoadItem(PlaybackQueueItem item, int index);

    void postMoveItem(long itemKey, long targetKey, int position);

    void postRemoveItem(long key);

    void postRepeatMode(int mode);

    void postShuffleMode(int mode);

    void release();

    void removeListener(QueueListener listener);

    void setPosition(int position);

    int wrapIndex(int index);

    interface QueueListener {
        void onItemLoadFailed(PlaybackQueue queue, PlaybackQueueItem item, Exception exception);

        void onItemUpdated(PlaybackQueue queue, QueueEntry entry);

        void onItemsChanged(PlaybackQueue queue, int from, int to, int count);

        void onNextIndexChanged(PlaybackQueue queue, int index);

        void onPreviousIndexChanged(PlaybackQueue queue, int index);

        void onQueueError(PlaybackQueue queue, Exception exception);

        void onReady(PlaybackQueue queue);

        void onRepeatModeChanged(PlaybackQueue queue, int mode);

        void onShuffleModeChanged(PlaybackQueue queue, int mode);
    }
}
