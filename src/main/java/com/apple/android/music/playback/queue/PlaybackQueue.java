/*
 * Declares a playback queue: index navigation (current, next, previous, after, first playable),
 * entry lookup by index or long key, editing by adding items with an insertion type, moving and
 * removing entries, repeat and shuffle modes with their can-set checks, and listener registration.
 * Queue items receive an instance through PlaybackQueueItem.start, and the catalog provider passes
 * it to CatalogQuery for storage.
 */
package com.apple.android.music.playback.queue;

import app.media.QueueEntry;

import reporting.ItemUpdate;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public interface PlaybackQueue {
    void addListener(QueueListener listener);

    void reloadQueue();

    void requestItem(ItemUpdate itemUpdate, int index);

    int getFirstPlayableIndex();

    SQLiteDatabase getDatabase();

    QueueEntry getEntry(int index);

    long getEntryId(int index);

    List<QueueEntry> getUpcomingEntries();

    int getNextIndex(int index);

    int getIndexAfter(int index);

    int getCurrentIndex();

    int getPreviousIndex(int index);

    int getRepeatMode();

    int getShuffleMode();

    int getItemCount();

    int getIndexOfEntry(long key);

    int findEntryIndex(long key);

    boolean isPlayable(int index);

    boolean canSetRepeatMode();

    boolean canSetShuffleMode();

    void prepareEntry(int from, int to);

    void addItem(PlaybackQueueItem item, int insertionType);

    void moveEntry(long entryId, long targetEntryId, int mode);

    void removeEntry(long key);

    void setRepeatMode(int mode);

    void setShuffleMode(int mode);

    void refresh();

    void release();

    void removeListener(QueueListener listener);

    void setCurrentIndex(int index);

    int resolveIndex(int index);

    /**
     * Callbacks for item and queue errors, entry updates, added items, replacement, item changes
     * and mode changes. Registered with addListener and dropped with removeListener.
     */
    interface QueueListener {
        void onItemError(PlaybackQueue queue, PlaybackQueueItem item, Exception exception);

        void onEntryUpdated(PlaybackQueue queue, QueueEntry entry);

        void onItemAdded(PlaybackQueue queue, int itemType, int insertionType, int containerType);

        void onQueueReplaced(PlaybackQueue queue, int insertionType);

        void onQueueItemsChanged(PlaybackQueue queue, int type);

        void onQueueError(PlaybackQueue queue, Exception exception);

        void onQueueChanged(PlaybackQueue queue);

        void onRepeatModeChanged(PlaybackQueue queue, int mode);

        void onShuffleModeChanged(PlaybackQueue queue, int mode);
    }
}
