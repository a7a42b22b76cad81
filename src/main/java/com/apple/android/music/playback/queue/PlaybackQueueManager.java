/*
 * Keeps a playback queue as an ordered list of packed entry ids that point into loaded queue
 * items, together with a current index and repeat and shuffle modes. Public calls post message
 * codes to a background handler, and handleMessage runs each code's case, changing state while
 * holding this object's monitor. Changes are reported by posting notification codes to the
 * listener handler, which passes them to every registered QueueListener. New items load
 * asynchronously: onLoadFinished sends a pending item to insertItem on the player looper, or
 * counts it off the restore set and releases the load condition when the last one arrives. Edits
 * post queue-save and state-save codes, removing any earlier ones still queued, and a lazily
 * rebuilt list of up to 100 upcoming entries is cleared whenever the order near the current entry
 * changes.
 */
package com.apple.android.music.playback.queue;

import app.media.MediaItem;
import app.media.MediaParseException;
import app.media.PlaybackQueueException;
import app.media.QueueEmptyException;
import app.media.QueueEntry;

import loader.CachedQueueEntry;
import loader.IndexGenerator;
import loader.QueueLoader;
import loader.SequentialIndexer;
import loader.ShuffleIndexer;

import app.playback2.PlaybackEnvironment;
import app.cache.AssetResolver;
import app.provider.Provider;

import reporting.ItemUpdate;
import database.QueueDatabase;
import util.ItemOrder;
import app.messages.MessageExtras;
import app.util.UriValidator;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.LongSparseArray;
import android.util.LruCache;
import android.util.Pair;
import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as its own handler callback, load listener, environment and provider listener, and thread
 * factory for the executor, so the one instance receives every message and callback described
 * below.
 */
public final class PlaybackQueueManager implements Handler.Callback, PlaybackEnvironment.EnvironmentListener, Provider.ProviderListener, PlaybackQueueItem.LoadListener, PlaybackQueue, ThreadFactory {
    /**
     * Background-priority thread whose looper runs queueHandler; release quits it.
     */
    public final HandlerThread handlerThread;
    public final Handler queueHandler;
    public final Handler playerHandler;
    /**
     * Notification codes 13 to 21 are posted here, so QueueListener callbacks run on the looper of
     * the listener handler passed to the constructor.
     */
    public final Handler listenerHandler;
    public final PlaybackEnvironment environment;
    public final ExecutorService executor;
    /**
     * A copy-on-write set lets handleMessage iterate listeners while other threads add or remove
     * them without a ConcurrentModificationException.
     */
    public final Set<QueueListener> listeners;
    /**
     * Opened when a restore completes: no items to restore, the last restoring item loaded or
     * failed, or the restore failed. reloadQueue closes it and waits on it.
     */
    public final ConditionVariable loadCondition;
    /**
     * -1 means no id has been handed out since construction; addItem then posts code 22 to reset
     * it to 0 first, and restoreItems and readQueue also overwrite it.
     */
    public final AtomicInteger itemIdCounter;
    public final QueueDatabase database;
    public final AssetResolver assetResolver;
    /**
     * Play order of packed entry ids; currentIndex and every index parameter in this class are
     * positions in this list.
     */
    public ItemOrder itemOrder;
    /**
     * Loaded items keyed by item id, which is the high half of each entry id in itemOrder.
     */
    public SparseArray<PlaybackQueueItem> queueItems;
    /**
     * -1 when there is no current entry, as after resetQueue or a failed restore.
     */
    public int currentIndex;
    /**
     * 0 means no repeat; getIndexAfter returns the same index when this is 1, and the search
     * methods wrap for any non-zero value.
     */
    public int repeatMode;
    /**
     * 1 means shuffle, as tested by shouldShuffle and handleSetShuffleMode.
     */
    public int shuffleMode;
    /**
     * Least-recently-used cache of up to 256 resolved entries keyed by entry id; filled by
     * resolveEntry and onEntryUpdated, and swapped out whole by applyQueue.
     */
    public LruCache<Long, QueueEntry> entryCache;
    /**
     * Null marks the list stale; getUpcomingEntries rebuilds it on the next read, so edits only
     * need to clear it.
     */
    public List<QueueEntry> upcomingEntries;

    public final QueueLoader queueLoader;
    /**
     * Items added through handleAddItem that are still loading, keyed by item id, with the
     * insertion type to apply once they finish.
     */
    public SparseArray<Pair<PlaybackQueueItem, Integer>> pendingItems;
    /**
     * Items started by restoreItems; when the last is removed, listeners get a queue-replaced
     * notice and loadCondition opens.
     */
    public List<PlaybackQueueItem> restoringItems;
    /**
     * Item whose infinite flag and default shuffle mode decide whether the queue can be edited and
     * which modes are reported.
     */
    public PlaybackQueueItem currentItem;
    /**
     * Maps the id of an entry that was current when a type 7 insertion replaced the queue to the
     * first entry id of the replacing item, so findEntryIndex can still find it.
     */
    public LongSparseArray<Long> replacedEntryIds;

    // Entry ids pack the queue item id in the high 32 bits and the index within that item in the low 32 bits.
    public static int itemIdOf(long entryId) {
        // The arithmetic shift keeps the sign, so a negative item id packed by makeEntryId comes
        // back unchanged.
        return (int) (entryId >> 32);
    }

    public static long makeEntryId(int itemId, int index) {
        // The index is masked to 32 bits so a negative index cannot spread sign bits into the item
        // id half. Example: itemId 3, index 5 gives 3 * 4294967296 + 5 = 12884901893, and itemIdOf
        // and itemIndexOf return 3 and 5 again.
        return (index & 4294967295L) | (((long) itemId) << 32);
    }

    public static int itemIndexOf(long entryId) {
        // The cast to int restores a negative index as well, so index -1 packs to low bits
        // 4294967295 and comes back as -1.
        return (int) (entryId & 4294967295L);
    }

    public PlaybackQueueManager(PlaybackEnvironment playbackEnvironment, AssetResolver assetResolver,
            Handler playerThreadHandler, Handler listenerThreadHandler) {
        this.environment = playbackEnvironment;
        // Registers for network callbacks, which are both empty in this class.
        playbackEnvironment.addListener(this);
        this.assetResolver = assetResolver;
        this.database = new QueueDatabase(playbackEnvironment);
        this.handlerThread = new HandlerThread("PlaybackQueueManager:Handler", Process.THREAD_PRIORITY_BACKGROUND);
        this.handlerThread.start();
        // All three handlers dispatch to this same handleMessage, so message codes form one shared
        // space. A code posted to playerHandler runs its case on the player's looper:
        // onLoadFinished's code 1 runs insertItem there, and code 7 runs appendItems there.
        this.queueHandler = new Handler(this.handlerThread.getLooper(), this);
        // Passing this as the thread factory gives every executor thread the name set in
        // newThread.
        this.executor = Executors.newCachedThreadPool(this);
        this.playerHandler = new Handler(playerThreadHandler.getLooper(), this);
        this.listenerHandler = new Handler(listenerThreadHandler.getLooper(), this);
        this.listeners = new CopyOnWriteArraySet<>();
        // Starts below any real id; see addItem and restoreItems for how it is first set.
        this.itemIdCounter = new AtomicInteger(-1);
        this.loadCondition = new ConditionVariable();
        this.itemOrder = new ItemOrder();
        this.queueItems = new SparseArray<>();
        // Without a sizeOf override, LruCache counts each entry as 1, so this holds 256 entries.
        this.entryCache = new LruCache<>(256);
        // Starts as an empty list rather than null, so nothing is rebuilt until an edit first
        // clears it.
        this.upcomingEntries = Collections.emptyList();
        this.currentIndex = -1;
        this.repeatMode = 0;
        this.shuffleMode = 0;
        this.queueLoader = new QueueLoader(playbackEnvironment, this);
        this.pendingItems = new SparseArray<>();
        this.restoringItems = new ArrayList<>();
        this.replacedEntryIds = new LongSparseArray<>(4);
    }

    @Override
    public void removeEntry(long entryId) {
        // The edit runs later on the queue thread in handleRemoveEntry; the entry id travels on
        // the message through MessageExtras because it is a long.
        Message message = this.queueHandler.obtainMessage(2);
        MessageExtras.put(message, entryId);
        message.sendToTarget();
    }

    @Override
    public void onNetworkAvailable() {
    }

    @Override
    public void onNetworkLost() {
    }

    @Override
    public void moveEntry(long entryId, long targetEntryId, int mode) {
        Message message = this.queueHandler.obtainMessage(3);
        MessageExtras.put(message, entryId);
        message.obj = Pair.create(targetEntryId, mode);
        message.sendToTarget();
    }

    @Override
    public int getItemCount() {
        synchronized (this) {
            return this.itemOrder.size();
        }
    }

    @Override
    public void requestItem(ItemUpdate itemCallback, int index) {
        // Out-of-range indexes and entries whose item is no longer loaded are ignored without
        // calling back, so the callback is only bound for a live entry.
        synchronized (this) {
            if (index < 0 || index >= this.itemOrder.size()) {
                return;
            }
            long entryId = this.itemOrder.get(index);
            int itemId = itemIdOf(entryId);
            int itemIndex = itemIndexOf(entryId);
            PlaybackQueueItem playbackQueueItem = this.queueItems.get(itemId);
            if (playbackQueueItem != null) {
                playbackQueueItem.bindMetadata(itemCallback, itemIndex);
            }
        }
    }

    @Override
    public int getIndexAfter(int index) {
        synchronized (this) {
            if (getRepeatMode() != 1) {
                return getNextIndex(index);
            }
        }
        return index;
    }

    /**
     * Reads the three ints in the order writePlaybackState writes them, outside the lock, then
     * assigns all three inside it so readers never see a partial update.
     */
    public void readPlaybackState(ObjectInputStream objectInputStream) throws IOException {
        int currentIndex = objectInputStream.readInt();
        int repeatMode = objectInputStream.readInt();
        int shuffleMode = objectInputStream.readInt();
        synchronized (this) {
            this.currentIndex = currentIndex;
            this.repeatMode = repeatMode;
            this.shuffleMode = shuffleMode;
        }
    }

    public void writePlaybackState(ObjectOutputStream objectOutputStream) throws IOException {
        synchronized (this) {
            objectOutputStream.writeInt(this.currentIndex);
            objectOutputStream.writeInt(this.repeatMode);
            objectOutputStream.writeInt(this.shuffleMode);
        }
    }

    /**
     * The stream holds the entry count, that many entry ids, the item count, that many serialized
     * items, the current item id and the last issued item id, in that order. Everything is built
     * before the lock is taken and swapped in at once. currentItem becomes null when no loaded
     * item has the saved id, and the current index is restored separately by readPlaybackState.
     */
    public void readQueue(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        int entryCount = objectInputStream.readInt();
        ItemOrder itemOrder = new ItemOrder(entryCount);
        for (int i = 0; i < entryCount; i++) {
            itemOrder.add(objectInputStream.readLong());
        }
        int itemCount = objectInputStream.readInt();
        SparseArray<PlaybackQueueItem> queueItems = new SparseArray<>(itemCount);
        for (int i = 0; i < itemCount; i++) {
            PlaybackQueueItem playbackQueueItem = (PlaybackQueueItem) objectInputStream.readObject();
            queueItems.put(playbackQueueItem.getItemId(), playbackQueueItem);
        }
        int currentItemId = objectInputStream.readInt();
        int lastItemId = objectInputStream.readInt();
        synchronized (this) {
            this.itemOrder = itemOrder;
            this.queueItems = queueItems;
            this.currentItem = queueItems.get(currentItemId);
            this.itemIdCounter.set(lastItemId);
        }
    }

    /**
     * Writes the layout readQueue expects, under the lock so the order and items match.
     * currentItem must be set, since its id is written.
     */
    public void writeQueue(ObjectOutputStream objectOutputStream) throws IOException {
        synchronized (this) {
            int entryCount = this.itemOrder.size();
            objectOutputStream.writeInt(entryCount);
            for (int i = 0; i < entryCount; i++) {
                objectOutputStream.writeLong(this.itemOrder.get(i));
            }
            int size = this.queueItems.size();
            objectOutputStream.writeInt(size);
            for (int i = 0; i < size; i++) {
                objectOutputStream.writeObject(this.queueItems.valueAt(i));
            }
            objectOutputStream.writeInt(this.currentItem.getItemId());
            objectOutputStream.writeInt(this.itemIdCounter.get());
        }
    }

    /**
     * Runs the shared forward search on the live structures while holding the lock.
     */
    public final int nextPlayableIndex(int index, int repeatMode) {
        synchronized (this) {
            return findNextIndex(index, repeatMode, this.itemOrder, this.queueItems, this.entryCache);
        }
    }

    /**
     * Walks backwards from index, wrapping to the last position when repeat is on, until an entry
     * is playable. Without repeat, index 0 has no previous entry. Example: 3 entries, none
     * playable, repeat on, index 0: checks 2, 1, 0, then stops when passes reaches 3 and returns
     * -1.
     */
    public final int findPreviousIndex(int index, int repeatMode) {
        synchronized (this) {
            if (index > 0 || repeatMode != 0) {
                int count = this.itemOrder.size();
                int previous = index - 1;
                if (repeatMode != 0 && previous < 0) {
                    previous = count - 1;
                }
                QueueEntry entry = getEntry(previous);
                // A full pass without a playable entry ends the search.
                int passes = 0;
                while (!isEntryPlayable(entry)) {
                    previous--;
                    if (repeatMode != 0 && previous < 0) {
                        previous = count - 1;
                    }
                    if (previous < 0 || ++passes >= count) {
                        return -1;
                    }
                    entry = getEntry(previous);
                }
                return previous;
            }
            return -1;
        }
    }

    // Searches forward from the given index, wrapping around, for a playable entry.
    public final int findPlayableIndex(int start, int count) {
        // The start is clamped into range first, so start 6 with count 4 begins at 3 and then
        // wraps to 0. With count 0 the index becomes -1, which is never playable, and the first
        // check returns -1.
        int index = Math.min(Math.max(0, start), count - 1);
        int checked = 0;
        while (!isPlayable(index)) {
            if (checked >= count) {
                return -1;
            }
            if (index == count - 1) {
                index = 0;
            } else {
                index++;
            }
            checked++;
        }
        return index;
    }

    /**
     * Once the counter reaches Integer.MAX_VALUE it is reset to 0, so the next id is 1 and ids
     * never overflow to negative values, which include the -1 that handleAddItem treats as
     * unassigned.
     */
    private int nextItemId() {
        this.itemIdCounter.compareAndSet(Integer.MAX_VALUE, 0);
        return this.itemIdCounter.incrementAndGet();
    }

    /**
     * Searches the values, not the keys, and returns the slot position so resetQueue can overwrite
     * that slot with setValueAt.
     */
    public final int indexOfReplacement(long entryId) {
        int size = this.replacedEntryIds.size();
        for (int i = 0; i < size; i++) {
            if (this.replacedEntryIds.valueAt(i).longValue() == entryId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Infinite items never shuffle. Otherwise the item's own shuffle mode wins unless it is -1, in
     * which case the queue's mode is used; a replacing insertion (types 1, 5 and 6) also shuffles
     * when the item's default shuffle mode is 1. Example: item mode -1, queue mode 0, type 5,
     * default 1 gives true.
     */
    public final boolean shouldShuffle(PlaybackQueueItem playbackQueueItem, int insertionType) {
        if (playbackQueueItem.isInfinite()) {
            return false;
        }
        return (playbackQueueItem.getShuffleMode() != -1 ? playbackQueueItem.getShuffleMode() : this.shuffleMode) == 1 || ((insertionType == 1 || insertionType == 5 || insertionType == 6) && playbackQueueItem.getDefaultShuffleMode() == 1);
    }

    /**
     * With a network every existing media item counts as available. Offline it still counts if it
     * has a non-empty asset URL that UriValidator accepts, or if the asset resolver reports an
     * offline copy; without a resolver the answer is false.
     */
    public final boolean isAssetAvailable(PlaybackQueueItem playbackQueueItem, int index) {
        MediaItem mediaItem = playbackQueueItem.getItem(index);
        if (mediaItem == null) {
            return false;
        }
        if (this.environment.isNetworkAvailable()) {
            return true;
        }
        String assetUrl = mediaItem.getAssetUrl();
        if (assetUrl != null && !assetUrl.isEmpty() && UriValidator.isValid(Uri.parse(assetUrl))) {
            return true;
        }
        if (this.assetResolver == null || !this.assetResolver.hasOfflineAsset(mediaItem)) {
            return false;
        }
        return true;
    }

    /**
     * Remove and move only proceed when there is a current item and it is not infinite.
     */
    public boolean isEditable() {
        PlaybackQueueItem playbackQueueItem = this.currentItem;
        if (playbackQueueItem == null) {
            return false;
        }
        return !playbackQueueItem.isInfinite();
    }

    /**
     * True only when currentIndex is in range and the entry there belongs to currentItem, so mode
     * changes and the item's default shuffle mode apply only while that item is actually playing.
     */
    private boolean isCurrentItemActive() {
        int index = this.currentIndex;
        return index >= 0 && index < this.itemOrder.size() && this.currentItem != null && itemIdOf(this.itemOrder.get(this.currentIndex)) == this.currentItem.getItemId();
    }

    private void rebuildUpcomingEntries() {
        synchronized (this) {
            // Rebuilt against the live structures; callers take the same monitor, so the
            // re-entrant lock is harmless.
            this.upcomingEntries = buildUpcomingEntries(this.currentIndex, this.itemOrder, this.queueItems, this.entryCache);
        }
    }

    public final void restoreQueue() {
        // Runs on the queue thread as code 9, posted by reloadQueue, which waits on loadCondition
        // for it to finish.
        this.queueLoader.restore();
    }

    public final void saveQueue() {
        // Holds the monitor for the whole save so queue edits on other threads cannot interleave
        // with it.
        synchronized (this) {
            this.queueLoader.saveQueue();
        }
    }

    private void savePlaybackState() {
        synchronized (this) {
            this.queueLoader.saveState();
        }
    }

    /**
     * Each restored item is started and tracked until it reports back through onLoadFinished or
     * onLoadFailed. The counter is raised to 0 if it was never set, so new ids do not repeat -1.
     */
    public void restoreItems() {
        synchronized (this) {
            if (this.itemIdCounter.get() < 0) {
                this.itemIdCounter.set(0);
            }
            int size = this.queueItems.size();
            for (int i = 0; i < size; i++) {
                PlaybackQueueItem playbackQueueItem = this.queueItems.valueAt(i);
                this.restoringItems.add(playbackQueueItem);
                playbackQueueItem.start(this, this.environment, this.executor, this.queueHandler, this);
            }
            // With no items nothing will report back, so the waiting reloadQueue is released here.
            if (size == 0) {
                this.loadCondition.open();
            }
        }
    }

    /**
     * Re-selects the current entry as the first playable one at or after the current index,
     * wrapping around. A current index of -1 with a non-empty queue is clamped to 0 and searched
     * from the start. When nothing is playable, listeners also get a QueueEmptyException.
     */
    public final void handleRefresh() {
        synchronized (this) {
            int index = this.currentIndex;
            if (index == -1 && this.itemOrder.size() == 0) {
                return;
            }
            this.currentIndex = findPlayableIndex(index, this.itemOrder.size());
            this.upcomingEntries = null;
        }
        this.listenerHandler.obtainMessage(18).sendToTarget();
        this.listenerHandler.obtainMessage(14, 0, 0).sendToTarget();
        if (this.currentIndex == -1) {
            this.listenerHandler.obtainMessage(21, new QueueEmptyException()).sendToTarget();
        }
    }

    /**
     * Under the lock this checks the change is allowed, records the mode, releases every item
     * except the current one and notes the current entry. Outside the lock it builds a new order
     * holding only the current item's entries and swaps it in with applyQueue, so entries from
     * other items leave the queue.
     */
    public final void handleSetShuffleMode(int mode) {
        long currentEntryId;
        PlaybackQueueItem playbackQueueItem;
        int position;
        boolean shuffle;
        int itemCount;
        int itemId;
        synchronized (this) {
            int currentMode = getShuffleMode();
            if (!canSetShuffleMode() || mode == currentMode) {
                return;
            }
            this.shuffleMode = mode;
            // getShuffleMode prefers a non-zero item default, so the item's default is kept in
            // step with the queue's mode.
            this.currentItem.setDefaultShuffleMode(mode);
            currentEntryId = this.itemOrder.get(this.currentIndex);
            playbackQueueItem = this.currentItem;
            position = 0;
            shuffle = mode == 1;
            itemCount = playbackQueueItem.getCount();
            itemId = playbackQueueItem.getItemId();
            int size = this.queueItems.size();
            for (int i = 0; i < size; i++) {
                PlaybackQueueItem item = this.queueItems.valueAt(i);
                if (item != playbackQueueItem) {
                    item.onRelease(true);
                }
            }
            this.listenerHandler.obtainMessage(17, this.shuffleMode, 0).sendToTarget();
        }
        LruCache<Long, QueueEntry> entryCache = new LruCache<>(256);
        ItemOrder itemOrder = new ItemOrder(itemCount);
        SparseArray<PlaybackQueueItem> queueItems = new SparseArray<>();
        queueItems.put(playbackQueueItem.getItemId(), playbackQueueItem);
        IndexGenerator indexGenerator;
        int newIndex;
        if (shuffle) {
            // Shuffled, the current position becomes 0 and the index within the item is handed to
            // ShuffleIndexer; in order, the position equals the index within the item. Example: 10
            // entries with the current one at item index 4 gives order 0 to 9 and current index 4
            // when unshuffled.
            indexGenerator = new ShuffleIndexer(itemIndexOf(currentEntryId), itemCount);
            newIndex = 0;
        } else {
            indexGenerator = new SequentialIndexer(itemCount);
            newIndex = itemIndexOf(currentEntryId);
        }
        for (int index = indexGenerator.next(); index != -1; index = indexGenerator.next()) {
            itemOrder.insert(position, makeEntryId(itemId, index));
            position++;
        }
        applyQueue(buildUpcomingEntries(newIndex, itemOrder, queueItems, entryCache), newIndex, itemOrder, queueItems, entryCache);
    }

    /**
     * A change is ignored unless the current entry belongs to a non-infinite current item.
     * Removing queued code 10 before posting it keeps a single state save pending.
     */
    public final void handleSetRepeatMode(int mode) {
        synchronized (this) {
            if (canSetRepeatMode()) {
                if (mode != this.repeatMode) {
                    this.repeatMode = mode;
                    this.listenerHandler.obtainMessage(18).sendToTarget();
                    this.listenerHandler.obtainMessage(16, getRepeatMode(), 0).sendToTarget();
                    this.queueHandler.removeMessages(10);
                    this.queueHandler.obtainMessage(10).sendToTarget();
                }
            }
        }
    }

    /**
     * Does nothing when the ids match, the queue is not editable, either entry is missing, or
     * either entry is the current one. Example: order A B C D, moving A to C: removing A shifts C
     * to index 1, so mode 2 gives B A C D and other modes give B C A D. Moving backwards always
     * lands before the target.
     */
    public final void handleMoveEntry(long entryId, long targetEntryId, int mode) {
        if (entryId != targetEntryId) {
            synchronized (this) {
                if (isEditable()) {
                    int fromIndex = this.itemOrder.indexOf(entryId);
                    if (fromIndex >= 0) {
                        if (fromIndex != this.currentIndex) {
                            int toIndex = this.itemOrder.indexOf(targetEntryId);
                            if (toIndex >= 0) {
                                if (toIndex != this.currentIndex) {
                                    long current = getEntryId(this.currentIndex);
                                    long movedEntryId = this.itemOrder.removeAt(fromIndex);
                                    if (fromIndex < toIndex && mode == 2) {
                                        toIndex--;
                                    }
                                    this.itemOrder.insert(toIndex, movedEntryId);
                                    int oldCurrentIndex = this.currentIndex;
                                    // The current index follows the playing entry.
                                    this.currentIndex = this.itemOrder.indexOf(current);
                                    // The upcoming list is cleared only when the move touched
                                    // positions after the current entry.
                                    if (fromIndex > oldCurrentIndex || toIndex > this.currentIndex) {
                                        this.upcomingEntries = null;
                                    }
                                    this.listenerHandler.obtainMessage(18).sendToTarget();
                                    this.listenerHandler.obtainMessage(14, 0, 0).sendToTarget();
                                    this.queueHandler.removeMessages(11);
                                    this.queueHandler.obtainMessage(11).sendToTarget();
                                    this.queueHandler.removeMessages(10);
                                    this.queueHandler.obtainMessage(10).sendToTarget();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The current entry is never removed. Example: current 5, removing index 2 makes it 4 and
     * keeps the upcoming list, which still starts after the same entry.
     */
    public final void handleRemoveEntry(long entryId) {
        synchronized (this) {
            if (isEditable()) {
                int index = this.itemOrder.indexOf(entryId);
                if (index >= 0) {
                    if (index != this.currentIndex) {
                        this.itemOrder.removeAt(index);
                        this.entryCache.remove(Long.valueOf(entryId));
                        if (index > this.currentIndex) {
                            this.upcomingEntries = null;
                        } else {
                            // The playing entry moved down by one.
                            this.currentIndex--;
                        }
                        this.listenerHandler.obtainMessage(18).sendToTarget();
                        this.listenerHandler.obtainMessage(14, 0, 0).sendToTarget();
                        this.queueHandler.removeMessages(11);
                        this.queueHandler.obtainMessage(11).sendToTarget();
                        this.queueHandler.removeMessages(10);
                        this.queueHandler.obtainMessage(10).sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * Reached as code 7 on the player looper for an infinite current item that grew. The whole
     * queue length is taken as the number of the item's entries already queued. Example: 20 queued
     * and the item now holds 25, so 5 entries with indexes following the last entry's index are
     * added at the end.
     */
    public final void appendItems(PlaybackQueueItem playbackQueueItem) {
        synchronized (this) {
            int entryCount = this.itemOrder.size();
            int addedCount = playbackQueueItem.getCount() - entryCount;
            if (addedCount > 0) {
                this.itemOrder.ensureCapacity(addedCount + entryCount);
                int firstIndex = itemIndexOf(this.itemOrder.get(this.itemOrder.size() - 1)) + 1;
                // For the infinite items that onItemsAppended sends here, shouldShuffle is false,
                // so the new entries go in order.
                IndexGenerator indexGenerator = shouldShuffle(playbackQueueItem, 2) ? new ShuffleIndexer(firstIndex, addedCount) : new SequentialIndexer(firstIndex, addedCount);
                int itemId = playbackQueueItem.getItemId();
                int size = this.itemOrder.size();
                int position = size;
                for (int index = indexGenerator.next(); index != -1; index = indexGenerator.next()) {
                    this.itemOrder.insert(position, makeEntryId(itemId, index));
                    position++;
                }
                // The upcoming list holds at most 100 entries, so it only goes stale when the old
                // end was within 100 positions of the current entry. Example: size 150 and current
                // 30 leaves it unchanged.
                if (size - this.currentIndex <= 100) {
                    this.upcomingEntries = null;
                }
                this.listenerHandler.obtainMessage(18).sendToTarget();
                this.listenerHandler.obtainMessage(14, 0, 0).sendToTarget();
                this.queueHandler.removeMessages(11);
                this.queueHandler.obtainMessage(11).sendToTarget();
            }
        }
    }

    /**
     * Replacing types 1, 5 and 6 are always allowed, and so is anything when there is no current
     * item. Other types need the current item's consent, and type 2 is refused while the current
     * item holds more than 50 entries.
     */
    public boolean canInsert(int insertionType) {
        if (!(insertionType == 1 || insertionType == 5 || insertionType == 6)) {
            PlaybackQueueItem playbackQueueItem = this.currentItem;
            if (playbackQueueItem == null) {
                return true;
            }
            if (!playbackQueueItem.allowsInsertionType(insertionType)) {
                return false;
            }
            if (insertionType == 2 && this.currentItem.getCount() > 50) {
                return false;
            }
        }
        return true;
    }

    /**
     * An item without an id gets one here. It is recorded as pending with its insertion type
     * before loading starts, so a fast onLoadFinished already finds it.
     */
    public final void handleAddItem(PlaybackQueueItem playbackQueueItem, int insertionType) {
        if (playbackQueueItem.getItemId() == -1) {
            playbackQueueItem.setItemId(nextItemId());
        }
        synchronized (this) {
            // A replacing add drops earlier pending adds. When those finish preparing they fall to
            // the release branch of onLoadFinished.
            if (insertionType == 1) {
                this.pendingItems.clear();
            }
            this.pendingItems.put(playbackQueueItem.getItemId(), Pair.create(playbackQueueItem, Integer.valueOf(insertionType)));
        }
        playbackQueueItem.start(this, this.environment, this.executor, this.queueHandler, this);
    }

    /**
     * Called during a reset insertion. Clearing all three handlers drops queued saves and
     * notifications; insertItem posts fresh ones afterwards. The old items are released, the cache
     * is emptied, and the index and current item are cleared.
     */
    public final void resetQueue(int itemCount, int insertionType, int itemId) {
        this.queueHandler.removeCallbacksAndMessages(null);
        this.playerHandler.removeCallbacksAndMessages(null);
        this.listenerHandler.removeCallbacksAndMessages(null);
        // For type 7 the current entry maps to the first entry of the new item. If the current
        // entry is itself a recorded replacement, that slot is overwritten instead, so the oldest
        // id always leads to the newest replacement. The current index must be valid here, which
        // insertItem ensures by turning any insertion into an empty queue into type 1.
        if (insertionType == 7) {
            long currentEntryId = this.itemOrder.get(this.currentIndex);
            long replacementId = makeEntryId(itemId, 0);
            int replacementIndex = indexOfReplacement(currentEntryId);
            if (replacementIndex != -1) {
                this.replacedEntryIds.setValueAt(replacementIndex, Long.valueOf(replacementId));
            } else {
                this.replacedEntryIds.put(currentEntryId, Long.valueOf(replacementId));
            }
        } else {
            this.replacedEntryIds.clear();
        }
        int size = this.queueItems.size();
        for (int i = 0; i < size; i++) {
            this.queueItems.valueAt(i).onRelease(true);
        }
        this.queueItems.clear();
        this.entryCache.evictAll();
        // The order's storage is reused when its size is within 100 of the new count; otherwise a
        // fresh one is allocated. Example: 500 entries replaced by 20 allocates a new
        // ItemOrder(20).
        if (Math.abs(this.itemOrder.size() - itemCount) <= 100) {
            this.itemOrder.clear();
            this.itemOrder.ensureCapacity(itemCount);
        } else {
            this.itemOrder = new ItemOrder(itemCount);
        }
        this.upcomingEntries = null;
        this.currentItem = null;
        this.currentIndex = -1;
    }

    /**
     * This swaps in structures built outside the lock and evicts the old cache. Listeners are told
     * the queue changed, and saving the queue and the playback state are each requested once.
     */
    public final void applyQueue(ArrayList<QueueEntry> upcomingEntries, int currentIndex, ItemOrder itemOrder, SparseArray<PlaybackQueueItem> queueItems, LruCache<Long, QueueEntry> entryCache) {
        synchronized (this) {
            this.upcomingEntries = upcomingEntries;
            this.currentIndex = currentIndex;
            this.itemOrder = itemOrder;
            this.queueItems = queueItems;
            // The outgoing cache is emptied before the reference is replaced by the one built
            // alongside the new order.
            this.entryCache.evictAll();
            this.entryCache = entryCache;
            this.listenerHandler.obtainMessage(18).sendToTarget();
            this.listenerHandler.obtainMessage(14, 0, 0).sendToTarget();
            this.queueHandler.removeMessages(11);
            this.queueHandler.obtainMessage(11).sendToTarget();
            this.queueHandler.removeMessages(10);
            this.queueHandler.obtainMessage(10).sendToTarget();
        }
    }

    /**
     * Runs on the player looper as code 1. Refused, empty or unavailable items are released and
     * stop here; otherwise the item's entries are placed into the order, the current entry and
     * modes are updated for replacing types, listeners are told, and saves are requested.
     */
    public final void insertItem(PlaybackQueueItem playbackQueueItem, int requestedType) {
        synchronized (this) {
            if (!canInsert(requestedType)) {
                playbackQueueItem.onRelease(true);
                return;
            }
            int itemCount = playbackQueueItem.getCount();
            if (itemCount == 0) {
                playbackQueueItem.onRelease(true);
                return;
            }
            // An empty queue is always replaced.
            int insertionType;
            if (this.itemOrder.size() == 0) {
                insertionType = 1;
            } else {
                insertionType = requestedType;
            }
            // A replacement is refused while more than one item is loaded, entries remain after
            // the current one, and the new item is finite. The exception carries how many entries
            // remain. Example: 10 entries, current 3 gives 6.
            if (insertionType == 1 && this.queueItems.size() > 1 && this.currentIndex < this.itemOrder.size() - 1 && !playbackQueueItem.isInfinite()) {
                playbackQueueItem.onRelease(false);
                this.listenerHandler.obtainMessage(21, new PlaybackQueueException(playbackQueueItem, this.itemOrder.size() - this.currentIndex - 1)).sendToTarget();
                return;
            }
            int startIndex = playbackQueueItem.getStartIndex();
            IndexGenerator indexGenerator;
            // When shuffled, the start index becomes 0, the first position of the new entries;
            // otherwise the item's start index is kept as a position, which for a reset queue
            // matches the index within the item.
            if (shouldShuffle(playbackQueueItem, insertionType)) {
                indexGenerator = new ShuffleIndexer(startIndex, itemCount);
                startIndex = 0;
            } else {
                indexGenerator = new SequentialIndexer(itemCount);
            }
            int index = indexGenerator.next();
            // Types 1 and 5 check the entry that will play first: the item's start index, or the
            // first generated index when that is -1.
            if ((insertionType == 1 || insertionType == 5) && !isAssetAvailable(playbackQueueItem, playbackQueueItem.getStartIndex() == -1 ? index : playbackQueueItem.getStartIndex())) {
                playbackQueueItem.onRelease(true);
                this.listenerHandler.obtainMessage(20, Pair.create(playbackQueueItem, new MediaParseException("Network is unreachable with current settings")))
                        .sendToTarget();
                return;
            }
            // Types 1, 5 and 7 clear the queue first. Type 6 keeps the existing queue yet is still
            // treated as replacing for the current item and notifications.
            if (insertionType == 1 || insertionType == 5 || insertionType == 7) {
                resetQueue(itemCount, insertionType, playbackQueueItem.getItemId());
            }
            boolean replacesQueue = insertionType == 1 || insertionType == 5 || insertionType == 6;
            if (replacesQueue || insertionType == 7) {
                this.currentItem = playbackQueueItem;
            }
            // Type 3 inserts after the current entry, types 4 and 6 at it, and any other type at
            // the end, clamped to the range 0 to size. Example: size 10, current 3 gives 4, 3 and
            // 10; after a reset the index is -1, so every type lands at 0.
            int insertPosition = Math.max(Math.min(insertionType != 3 ? insertionType != 4 ? insertionType != 6 ? this.itemOrder.size() : this.currentIndex : this.currentIndex : 1 + this.currentIndex, this.itemOrder.size()), 0);
            int itemId = playbackQueueItem.getItemId();
            this.queueItems.put(itemId, playbackQueueItem);
            this.itemOrder.ensureCapacity(this.itemOrder.size() + itemCount);
            int position = insertPosition;
            // The first index was already drawn above for the availability check, so the loop
            // starts with it.
            while (index != -1) {
                long entryId = makeEntryId(itemId, index);
                this.itemOrder.insert(position, entryId);
                index = indexGenerator.next();
                position++;
            }
            // For type 6 the start index becomes a queue position by adding the insertion point
            // (-1 becomes the insertion point itself), and the search for a playable entry spans
            // the whole queue. Example: inserted at 3 with start 2 gives 5.
            if (requestedType == 6) {
                if (startIndex == -1) {
                    startIndex = insertPosition;
                } else {
                    startIndex += insertPosition;
                }
                itemCount = this.itemOrder.size();
            }
            if (replacesQueue || insertionType == 7) {
                // findPlayableIndex clamps a start of -1 to 0. An explicit item shuffle mode also
                // becomes the queue's mode.
                this.currentIndex = findPlayableIndex(startIndex, itemCount);
                if (playbackQueueItem.getShuffleMode() != -1) {
                    this.shuffleMode = playbackQueueItem.getShuffleMode();
                }
            }
            // Inserting within 100 positions after the current entry, or anywhere before it,
            // clears the upcoming list.
            if (insertPosition - this.currentIndex <= 100) {
                this.upcomingEntries = null;
            }
            MediaItem firstItem = playbackQueueItem.getItem(0);
            // Listeners get the requested type, the item's container kind and the media type of
            // its first media item, or 0 when there is none.
            int type = firstItem != null ? firstItem.getType() : 0;
            this.listenerHandler.obtainMessage(15, requestedType, playbackQueueItem.getContainerKind(), Integer.valueOf(type)).sendToTarget();
            if (replacesQueue) {
                this.listenerHandler.obtainMessage(13, insertionType, 0).sendToTarget();
                this.listenerHandler.obtainMessage(17, getShuffleMode(), 0).sendToTarget();
                this.listenerHandler.obtainMessage(16, getRepeatMode(), 0).sendToTarget();
            } else {
                this.listenerHandler.obtainMessage(18).sendToTarget();
                this.listenerHandler.obtainMessage(14, insertionType, 0).sendToTarget();
            }
            if (this.currentIndex == -1) {
                this.listenerHandler.obtainMessage(21, new QueueEmptyException()).sendToTarget();
            }
            // The queue is always saved; playback state only when the current entry was changed by
            // a replacing insertion.
            this.queueHandler.removeMessages(11);
            this.queueHandler.obtainMessage(11).sendToTarget();
            if (replacesQueue || insertionType == 7) {
                this.queueHandler.removeMessages(10);
                this.queueHandler.obtainMessage(10).sendToTarget();
            }
        }
    }

    public final boolean isEntryPlayable(QueueEntry queueEntry) {
        // An entry counts only when it exists, its media item reports itself playable, and the
        // environment allows it.
        return queueEntry != null && queueEntry.getItem().isPlayable() && this.environment.isItemAllowed(queueEntry.getItem());
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return this.database.getWritableDatabase();
    }

    @Override
    public boolean handleMessage(Message message) {
        int what = message.what;
        if (what == 1) {
            insertItem((PlaybackQueueItem) message.obj, message.arg1);
            return true;
        } else if (what == 2) {
            handleRemoveEntry(MessageExtras.get(message));
            return true;
        } else if (what == 3) {
            Pair pair = (Pair) message.obj;
            handleMoveEntry(MessageExtras.get(message), ((Long) pair.first).longValue(), ((Integer) pair.second).intValue());
            return true;
        } else if (what == 4) {
            handleSetRepeatMode(message.arg1);
            return true;
        } else if (what == 5) {
            handleSetShuffleMode(message.arg1);
            return true;
        } else if (what == 6) {
            handlePrepareEntry(message.arg1, message.arg2);
            return true;
        } else if (what != 7) {
            switch (what) {
                case 8:
                    handleRefresh();
                    return true;
                case 9:
                    restoreQueue();
                    return true;
                case 10:
                    savePlaybackState();
                    return true;
                case 11:
                    saveQueue();
                    return true;
                case 12:
                    handleMetadataUpdate(message.arg1, message.arg2, (List) message.obj);
                    return true;
                default:
                    switch (what) {
                        case 13:
                            for (QueueListener queueListener : this.listeners) {
                                queueListener.onQueueReplaced(this, message.arg1);
                            }
                            return true;
                        case 14:
                            for (QueueListener queueListener : this.listeners) {
                                queueListener.onQueueItemsChanged(this, message.arg1);
                            }
                            return true;
                        case 15:
                            Integer mediaType = (Integer) message.obj;
                            for (QueueListener queueListener : this.listeners) {
                                queueListener.onItemAdded(this, mediaType, message.arg1, message.arg2);
                            }
                            return true;
                        case 16:
                            for (QueueListener queueListener : this.listeners) {
                                queueListener.onRepeatModeChanged(this, message.arg1);
                            }
                            return true;
                        case 17:
                            for (QueueListener queueListener : this.listeners) {
                                queueListener.onShuffleModeChanged(this, message.arg1);
                            }
                            return true;
                        case 18:
                            for (QueueListener queueListener : this.listeners) {
                                queueListener.onQueueChanged(this);
                            }
                            return true;
                        case 19:
                            QueueEntry queueEntry = (QueueEntry) message.obj;
                            for (QueueListener queueListener : this.listeners) {
                                queueListener.onEntryUpdated(this, queueEntry);
                            }
                            return true;
                        case 20:
                            Pair pair2 = (Pair) message.obj;
                            for (QueueListener queueListener : this.listeners) {
                                queueListener.onItemError(this, (PlaybackQueueItem) pair2.first, (Exception) pair2.second);
                            }
                            return true;
                        case 21:
                            Exception exc = (Exception) message.obj;
                            for (QueueListener queueListener : this.listeners) {
                                queueListener.onQueueError(this, exc);
                            }
                            return true;
                        case 22:
                            // Posted by addItem ahead of code 23 when no id has been issued; the
                            // queue thread handles messages in order, so the reset always runs
                            // before that add.
                            this.database.reset();
                            this.itemIdCounter.set(0);
                            return true;
                        case 23:
                            handleAddItem((PlaybackQueueItem) message.obj, message.arg1);
                            return true;
                        default:
                            return false;
                    }
            }
        } else {
            appendItems((PlaybackQueueItem) message.obj);
            return true;
        }
    }

    @Override
    public void updateMetadata(List list) {
        synchronized (this) {
            // The current entry's item id and index within the item travel as the two int
            // arguments of code 12, and the list rides in obj.
            long entryId = this.itemOrder.get(this.currentIndex);
            this.queueHandler.obtainMessage(12, itemIdOf(entryId), itemIndexOf(entryId), list).sendToTarget();
        }
    }

    public final void handleMetadataUpdate(int itemId, int index, List list) {
    }

    @Override
    public void onEntryUpdated(PlaybackQueueItem playbackQueueItem, int index) {
        synchronized (this) {
            long entryId = makeEntryId(playbackQueueItem.getItemId(), index);
            if (this.itemOrder.indexOf(entryId) != -1) {
                MediaItem mediaItem = playbackQueueItem.getItem(index);
                if (mediaItem != null) {
                    CachedQueueEntry cachedQueueEntry = new CachedQueueEntry(mediaItem, entryId);
                    this.entryCache.put(Long.valueOf(entryId), cachedQueueEntry);
                    this.listenerHandler.obtainMessage(19, cachedQueueEntry).sendToTarget();
                }
            }
        }
    }

    public final void handlePrepareEntry(int from, int to) {
    }

    @Override
    public void setShuffleMode(int mode) {
        // While a shuffle change is still queued, later requests are dropped, so the earlier mode
        // wins.
        if (!this.queueHandler.hasMessages(5)) {
            this.queueHandler.obtainMessage(5, mode, 0).sendToTarget();
        }
    }

    @Override
    public void setRepeatMode(int mode) {
        // Every request is queued; handleSetRepeatMode skips one that matches the current mode.
        this.queueHandler.obtainMessage(4, mode, 0).sendToTarget();
    }

    @Override
    public void refresh() {
        this.queueHandler.obtainMessage(8).sendToTarget();
    }

    @Override
    public void reloadQueue() {
        // Closing before posting keeps an earlier open from letting the wait return at once. The
        // caller waits at most 2000 ms and then returns whether or not the restore finished;
        // calling this on the queue thread would always wait the full time, since code 9 cannot
        // run until it returns.
        this.loadCondition.close();
        this.queueHandler.obtainMessage(9).sendToTarget();
        this.loadCondition.block(2000L);
    }

    @Override
    public void prepareEntry(int from, int to) {
        this.queueHandler.obtainMessage(6, from, to).sendToTarget();
    }

    @Override
    public void addItem(PlaybackQueueItem playbackQueueItem, int insertionType) {
        // A negative counter means no id has been issued yet, so a database and counter reset is
        // queued ahead of the add.
        if (this.itemIdCounter.get() < 0) {
            this.queueHandler.obtainMessage(22).sendToTarget();
        }
        this.queueHandler.obtainMessage(23, insertionType, 0, playbackQueueItem).sendToTarget();
    }

    @Override
    public int getRepeatMode() {
        synchronized (this) {
            PlaybackQueueItem playbackQueueItem = this.currentItem;
            if (playbackQueueItem == null || !playbackQueueItem.isInfinite()) {
                return this.repeatMode;
            }
            return 0;
        }
    }

    @Override
    public int getShuffleMode() {
        synchronized (this) {
            PlaybackQueueItem playbackQueueItem = this.currentItem;
            if (playbackQueueItem == null || !playbackQueueItem.isInfinite()) {
                if (isCurrentItemActive() && this.currentItem.getDefaultShuffleMode() != 0) {
                    return this.currentItem.getDefaultShuffleMode();
                }
                return this.shuffleMode;
            }
            return 0;
        }
    }

    @Override
    public QueueEntry getEntry(int index) {
        synchronized (this) {
            return resolveEntry(index, this.itemOrder, this.queueItems, this.entryCache);
        }
    }

    /**
     * Takes the structures as parameters so handleSetShuffleMode can resolve entries in a new
     * order before it is applied. A cache hit is returned directly; otherwise the media item is
     * looked up through the item id and index halves, wrapped and cached. Out-of-range indexes and
     * missing media give null.
     */
    public QueueEntry resolveEntry(int index, ItemOrder itemOrder, SparseArray<PlaybackQueueItem> queueItems, LruCache<Long, QueueEntry> entryCache) {
        if (index < 0 || index >= itemOrder.size()) {
            return null;
        }
        long entryId = itemOrder.get(index);
        QueueEntry queueEntry = entryCache.get(Long.valueOf(entryId));
        if (queueEntry != null) {
            return queueEntry;
        }
        MediaItem mediaItem = queueItems.get(itemIdOf(entryId)).getItem(itemIndexOf(entryId));
        if (mediaItem == null) {
            return null;
        }
        CachedQueueEntry cachedQueueEntry = new CachedQueueEntry(mediaItem, entryId);
        entryCache.put(Long.valueOf(entryId), cachedQueueEntry);
        return cachedQueueEntry;
    }

    /**
     * Without repeat there is nothing after the last index. With repeat the search wraps and can
     * come back to the starting index. Example: 3 entries, only index 1 playable, repeat on, index
     * 1: checks 2, then 0, then returns 1. When a whole pass finds nothing, or the end is reached
     * without repeat, it returns -1.
     */
    public final int findNextIndex(int index, int repeatMode, ItemOrder itemOrder, SparseArray<PlaybackQueueItem> queueItems, LruCache<Long, QueueEntry> entryCache) {
        if (index >= itemOrder.size() - 1 && repeatMode == 0) {
            return -1;
        }
        int size = itemOrder.size();
        int next = index + 1;
        if (repeatMode != 0 && next >= size) {
            next = 0;
        }
        // A full pass without a playable entry ends the search.
        int passes = 0;
        for (QueueEntry queueEntry = resolveEntry(next, itemOrder, queueItems, entryCache); !isEntryPlayable(queueEntry); queueEntry = resolveEntry(next, itemOrder, queueItems, entryCache)) {
            next++;
            if (repeatMode != 0 && next >= size) {
                next = 0;
            }
            if (next >= size || ++passes >= size) {
                return -1;
            }
        }
        return next;
    }

    @Override
    public int getFirstPlayableIndex() {
        synchronized (this) {
            return findPlayableIndex(0, this.itemOrder.size());
        }
    }

    @Override
    public boolean canSetShuffleMode() {
        return isCurrentItemActive() && !this.currentItem.isInfinite();
    }

    @Override
    public boolean canSetRepeatMode() {
        return isCurrentItemActive() && !this.currentItem.isInfinite();
    }

    @Override
    public long getEntryId(int index) {
        synchronized (this) {
            if (index >= 0) {
                if (index < this.itemOrder.size()) {
                    return this.itemOrder.get(index);
                }
            }
            return -1L;
        }
    }

    @Override
    public boolean isPlayable(int index) {
        synchronized (this) {
            return index >= 0 && index < this.itemOrder.size() && isEntryPlayable(getEntry(index));
        }
    }

    @Override
    public List<QueueEntry> getUpcomingEntries() {
        synchronized (this) {
            if (this.upcomingEntries == null) {
                rebuildUpcomingEntries();
            }
            return this.upcomingEntries;
        }
    }

    @Override
    public void addListener(QueueListener queueListener) {
        this.listeners.add(queueListener);
    }

    @Override
    public void removeListener(QueueListener queueListener) {
        this.listeners.remove(queueListener);
    }

    /**
     * Falls back to an empty queue with default modes, deletes every row of the
     * provider_media_item table and releases the waiting reloadQueue.
     */
    public void onRestoreFailed(Exception exc) {
        synchronized (this) {
            this.itemOrder = new ItemOrder();
            this.queueItems = new SparseArray<>();
            this.itemIdCounter.set(0);
            this.currentIndex = -1;
            this.repeatMode = 0;
            this.shuffleMode = 0;
            this.database.getWritableDatabase().delete("provider_media_item", null, null);
            this.loadCondition.open();
        }
    }

    @Override
    public void setCurrentIndex(int index) {
        synchronized (this) {
            if (this.currentIndex != index && index >= 0) {
                if (index < this.itemOrder.size()) {
                    this.currentIndex = index;
                    this.upcomingEntries = null;
                    this.queueHandler.removeMessages(10);
                    this.queueHandler.obtainMessage(10).sendToTarget();
                }
            }
        }
    }

    /**
     * Walks forward with repeat off, so the list never wraps, skips unplayable entries as
     * findNextIndex does, and stops after 100 entries. trimToSize drops unused capacity, since the
     * list is kept.
     */
    public final ArrayList<QueueEntry> buildUpcomingEntries(int index, ItemOrder itemOrder, SparseArray<PlaybackQueueItem> queueItems, LruCache<Long, QueueEntry> entryCache) {
        ArrayList<QueueEntry> entries = new ArrayList<>();
        for (int next = findNextIndex(index, 0, itemOrder, queueItems, entryCache); next != -1 && entries.size() < 100; next = findNextIndex(next, 0, itemOrder, queueItems, entryCache)) {
            entries.add(resolveEntry(next, itemOrder, queueItems, entryCache));
        }
        entries.trimToSize();
        return entries;
    }

    @Override
    public int findEntryIndex(long entryId) {
        synchronized (this) {
            Long replacementId = this.replacedEntryIds.get(entryId);
            if (replacementId == null) {
                return getIndexOfEntry(entryId);
            }
            return getIndexOfEntry(replacementId.longValue());
        }
    }

    @Override
    public int getIndexOfEntry(long entryId) {
        synchronized (this) {
            // A linear search of the order; -1 when absent.
            return this.itemOrder.indexOf(entryId);
        }
    }

    @Override
    public int getPreviousIndex(int index) {
        // Uses the reported repeat mode, so an infinite current item never wraps.
        return findPreviousIndex(index, getRepeatMode());
    }

    @Override
    public int getNextIndex(int index) {
        // Uses the reported repeat mode, so an infinite current item never wraps.
        return nextPlayableIndex(index, getRepeatMode());
    }

    @Override
    public int getCurrentIndex() {
        synchronized (this) {
            return this.currentIndex;
        }
    }

    @Override
    public int resolveIndex(int index) {
        synchronized (this) {
            int count = this.itemOrder.size();
            // An in-range index is returned unchanged. Past the end, it clamps to the last index
            // without repeat and wraps with repeat. A negative index gives 0 without repeat. An
            // empty queue is treated as without repeat.
            // Example: size 5, index=7 gives 4 or 2; index=-1 gives 0 or 4.
            if (index >= 0) {
                if (index < count) {
                    return index;
                }
                // With an empty queue a non-negative index yields -1.
                if (getRepeatMode() == 0 || count == 0) {
                    return count - 1;
                }
                return index % count;
            }
            if (getRepeatMode() != 0 && count != 0) {
                return (index + count) % count;
            }
        }
        return 0;
    }

    @Override
    public void onLoadFinished(PlaybackQueueItem playbackQueueItem) {
        synchronized (this) {
            Pair<PlaybackQueueItem, Integer> pair = this.pendingItems.get(playbackQueueItem.getItemId());
            if (pair != null) {
                this.pendingItems.remove(playbackQueueItem.getItemId());
                this.playerHandler.obtainMessage(1, pair.second.intValue(), 0, pair.first).sendToTarget();
            } else if (this.restoringItems.contains(playbackQueueItem)) {
                this.restoringItems.remove(playbackQueueItem);
                if (this.restoringItems.isEmpty()) {
                    this.upcomingEntries = null;
                    this.listenerHandler.obtainMessage(13, 1, 0).sendToTarget();
                    this.listenerHandler.obtainMessage(17, getShuffleMode(), 0).sendToTarget();
                    this.listenerHandler.obtainMessage(16, getRepeatMode(), 0).sendToTarget();
                    this.loadCondition.open();
                }
            } else {
                playbackQueueItem.onRelease(true);
            }
        }
    }

    @Override
    public void onItemsAppended(PlaybackQueueItem playbackQueueItem) {
        // Only growth of the infinite current item is queued, as code 7 on the player looper.
        if (playbackQueueItem.isInfinite() && playbackQueueItem == this.currentItem) {
            this.playerHandler.obtainMessage(7, playbackQueueItem).sendToTarget();
        }
    }

    @Override
    public void onLoadFailed(PlaybackQueueItem playbackQueueItem, IOException iOException) {
        synchronized (this) {
            this.pendingItems.remove(playbackQueueItem.getItemId());
            if (this.restoringItems.contains(playbackQueueItem)) {
                this.restoringItems.remove(playbackQueueItem);
                if (this.restoringItems.isEmpty()) {
                    this.upcomingEntries = null;
                    this.listenerHandler.obtainMessage(13, 1, 0).sendToTarget();
                    this.listenerHandler.obtainMessage(17, getShuffleMode(), 0).sendToTarget();
                    this.listenerHandler.obtainMessage(16, getRepeatMode(), 0).sendToTarget();
                    this.loadCondition.open();
                }
            }
        }
        playbackQueueItem.onRelease(true);
        this.listenerHandler.obtainMessage(20, Pair.create(playbackQueueItem, iOException)).sendToTarget();
    }

    @Override
    public void release() {
        this.queueHandler.removeCallbacksAndMessages(null);
        this.listenerHandler.removeCallbacksAndMessages(null);
        this.playerHandler.removeCallbacksAndMessages(null);
        this.handlerThread.quitSafely();
        synchronized (this) {
            int size = this.queueItems.size();
            for (int i = 0; i < size; i++) {
                this.queueItems.valueAt(i).onRelease(false);
            }
        }
        this.database.close();
        this.environment.removeListener(this);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "PlaybackQueueManager:Executor");
    }
}
