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
 * Queue state (itemOrder, queueItems, currentIndex, modes, caches) is guarded by this object's
 * monitor. Public mutators only post messages to queueHandler, and listener callbacks are
 * delivered on listenerHandler's looper.
 */
public final class PlaybackQueueManager implements Handler.Callback, PlaybackEnvironment.EnvironmentListener, Provider.ProviderListener, PlaybackQueueItem.LoadListener, PlaybackQueue, ThreadFactory {
    public final HandlerThread handlerThread;
    public final Handler queueHandler;
    public final Handler playerHandler;
    public final Handler listenerHandler;
    public final PlaybackEnvironment environment;
    public final ExecutorService executor;
    public final Set<QueueListener> listeners;
    public final ConditionVariable loadCondition;
    public final AtomicInteger itemIdCounter;
    public final QueueDatabase database;
    public final AssetResolver assetResolver;
    public ItemOrder itemOrder;
    public SparseArray<PlaybackQueueItem> queueItems;
    public int currentIndex;
    public int repeatMode;
    public int shuffleMode;
    public LruCache<Long, QueueEntry> entryCache;
    public List<QueueEntry> upcomingEntries;

    public final QueueLoader queueLoader;
    public SparseArray<Pair<PlaybackQueueItem, Integer>> pendingItems;
    public List<PlaybackQueueItem> restoringItems;
    public PlaybackQueueItem currentItem;
    public LongSparseArray<Long> replacedEntryIds;

    // Entry ids pack the queue item id in the high 32 bits and the index within that item in the low 32 bits.
    public static int itemIdOf(long j) {
        // The arithmetic shift returns the high half unchanged, so a negative item id survives the
        // round trip.
        return (int) (j >> 32);
    }

    /**
     * The index is masked to 32 bits so a negative index cannot sign-extend into the item id half.
     * For example, item 3 with index 5 packs to (3 << 32) | 5 = 12884901893.
     */
    public static long makeEntryId(int i, int i2) {
        return (i2 & 4294967295L) | (((long) i) << 32);
    }

    public static int itemIndexOf(long j) {
        return (int) (j & 4294967295L);
    }

    public PlaybackQueueManager(PlaybackEnvironment playbackEnvironment, AssetResolver assetResolver,
            Handler handler, Handler handler2) {
        this.environment = playbackEnvironment;
        playbackEnvironment.addListener(this);
        this.assetResolver = assetResolver;
        this.database = new QueueDatabase(playbackEnvironment);
        this.handlerThread = new HandlerThread("PlaybackQueueManager:Handler", Process.THREAD_PRIORITY_BACKGROUND);
        this.handlerThread.start();
        // All three handlers dispatch to this same handleMessage, so message codes form one shared
        // space. A code posted to playerHandler runs its case on the player's looper:
        // onItemPrepared's code 1 runs insertItem there, and code 7 runs appendItems there.
        this.queueHandler = new Handler(this.handlerThread.getLooper(), this);
        this.executor = Executors.newCachedThreadPool(this);
        this.playerHandler = new Handler(handler.getLooper(), this);
        this.listenerHandler = new Handler(handler2.getLooper(), this);
        this.listeners = new CopyOnWriteArraySet<>();
        // A value of -1 means ids were never initialised. addItem then posts code 22 ahead of the
        // add, and restoreItems raises it to 0.
        this.itemIdCounter = new AtomicInteger(-1);
        this.loadCondition = new ConditionVariable();
        this.itemOrder = new ItemOrder();
        this.queueItems = new SparseArray<>();
        this.entryCache = new LruCache<>(256);
        // A null value marks the list stale; getUpcomingEntries rebuilds it lazily.
        this.upcomingEntries = Collections.emptyList();
        this.currentIndex = -1;
        this.repeatMode = 0;
        this.shuffleMode = 0;
        this.queueLoader = new QueueLoader(playbackEnvironment, this);
        this.pendingItems = new SparseArray<>();
        this.restoringItems = new ArrayList<>();
        // Maps an entry id that was replaced by a type 7 insert to the entry that took its place.
        this.replacedEntryIds = new LongSparseArray<>(4);
    }

    @Override
    public void removeEntry(long j) {
        Message message = this.queueHandler.obtainMessage(2);
        // Entry ids are 64-bit and do not fit in message args, so they travel in the extras.
        MessageExtras.put(message, j);
        message.sendToTarget();
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void moveEntry(long j, long j2, int i) {
        Message message = this.queueHandler.obtainMessage(3);
        MessageExtras.put(message, j);
        message.obj = Pair.create(j2, i);
        message.sendToTarget();
    }

    @Override
    public int getItemCount() {
        synchronized (this) {
            return this.itemOrder.size();
        }
    }

    @Override
    public void requestItem(ItemUpdate itemCallback, int i) {
        synchronized (this) {
            // Out-of-range indexes and missing items leave the callback uncalled.
            if (i < 0 || i >= this.itemOrder.size()) {
                return;
            }
            long f = this.itemOrder.get(i);
            int itemId = itemIdOf(f);
            int itemIndex = itemIndexOf(f);
            PlaybackQueueItem playbackQueueItem = this.queueItems.get(itemId);
            if (playbackQueueItem != null) {
                playbackQueueItem.bindMetadata(itemCallback, itemIndex);
            }
        }
    }

    @Override
    public int getIndexAfter(int i) {
        synchronized (this) {
            // Repeat mode 1 repeats the same index.
            if (getRepeatMode() != 1) {
                return getNextIndex(i);
            }
        }
        return i;
    }

    /**
     * The three ints must be read in the same order that writePlaybackState writes them.
     */
    public void readPlaybackState(ObjectInputStream objectInputStream) throws IOException {
        int readInt = objectInputStream.readInt();
        int readInt2 = objectInputStream.readInt();
        int readInt3 = objectInputStream.readInt();
        synchronized (this) {
            this.currentIndex = readInt;
            this.repeatMode = readInt2;
            this.shuffleMode = readInt3;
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
     * The field order must match writeQueue: order count, entry ids, item count, items, current
     * item id, id counter.
     */
    public void readQueue(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        int readInt = objectInputStream.readInt();
        ItemOrder itemOrder = new ItemOrder(readInt);
        for (int i = 0; i < readInt; i++) {
            itemOrder.add(objectInputStream.readLong());
        }
        int readInt2 = objectInputStream.readInt();
        SparseArray<PlaybackQueueItem> sparseArray = new SparseArray<>(readInt2);
        for (int i2 = 0; i2 < readInt2; i2++) {
            PlaybackQueueItem playbackQueueItem = (PlaybackQueueItem) objectInputStream.readObject();
            sparseArray.put(playbackQueueItem.getItemId(), playbackQueueItem);
        }
        int readInt3 = objectInputStream.readInt();
        int readInt4 = objectInputStream.readInt();
        synchronized (this) {
            this.itemOrder = itemOrder;
            this.queueItems = sparseArray;
            // currentItem becomes null when its id is not among the restored items.
            this.currentItem = sparseArray.get(readInt3);
            this.itemIdCounter.set(readInt4);
        }
    }

    public void writeQueue(ObjectOutputStream objectOutputStream) throws IOException {
        synchronized (this) {
            int a2 = this.itemOrder.size();
            objectOutputStream.writeInt(a2);
            for (int i = 0; i < a2; i++) {
                objectOutputStream.writeLong(this.itemOrder.get(i));
            }
            int size = this.queueItems.size();
            objectOutputStream.writeInt(size);
            for (int i2 = 0; i2 < size; i2++) {
                objectOutputStream.writeObject(this.queueItems.valueAt(i2));
            }
            // currentItem must be set here, or writing fails.
            objectOutputStream.writeInt(this.currentItem.getItemId());
            objectOutputStream.writeInt(this.itemIdCounter.get());
        }
    }

    public final int nextPlayableIndex(int i, int i2) {
        synchronized (this) {
            return findNextIndex(i, i2, this.itemOrder, this.queueItems, this.entryCache);
        }
    }

    public final int findPreviousIndex(int i, int i2) {
        synchronized (this) {
            // Without repeat, index 0 has no predecessor. With repeat, the search wraps to the
            // last index.
            if (i > 0 || i2 != 0) {
                int a2 = this.itemOrder.size();
                int i3 = i - 1;
                if (i2 != 0 && i3 < 0) {
                    i3 = a2 - 1;
                }
                QueueEntry t2 = getEntry(i3);
                // A full pass without a playable entry ends the search.
                int passes = 0;
                while (!isEntryPlayable(t2)) {
                    i3--;
                    if (i2 != 0 && i3 < 0) {
                        i3 = a2 - 1;
                    }
                    if (i3 < 0 || ++passes >= a2) {
                        return -1;
                    }
                    t2 = getEntry(i3);
                }
                return i3;
            }
            return -1;
        }
    }

    // Searches forward from the given index, wrapping around, for a playable entry.
    public final int findPlayableIndex(int i, int i2) {
        // The start is clamped into [0, count-1], and the search checks count positions plus the
        // start again. Example: count 3, start 5 checks 2, 0, 1, 2, then returns -1. With count 0
        // the start is -1 and -1 is returned at once.
        int min = Math.min(Math.max(0, i), i2 - 1);
        int i3 = 0;
        while (!isPlayable(min)) {
            if (i3 >= i2) {
                return -1;
            }
            if (min == i2 - 1) {
                min = 0;
            } else {
                min++;
            }
            i3++;
        }
        return min;
    }

    private int nextItemId() {
        // The counter wraps back to 0 before it can overflow, so ids stay positive and never
        // collide with the -1 "unassigned" marker that handleAddItem tests for.
        this.itemIdCounter.compareAndSet(Integer.MAX_VALUE, 0);
        return this.itemIdCounter.incrementAndGet();
    }

    /**
     * This returns the position inside replacedEntryIds, not a key, because the caller updates
     * that slot with setValueAt. The search is a linear scan over values.
     */
    public final int indexOfReplacement(long j) {
        int size = this.replacedEntryIds.size();
        for (int i = 0; i < size; i++) {
            if (this.replacedEntryIds.valueAt(i).longValue() == j) {
                return i;
            }
        }
        return -1;
    }

    public final boolean shouldShuffle(PlaybackQueueItem playbackQueueItem, int i) {
        if (playbackQueueItem.isInfinite()) {
            return false;
        }
        // The item's own shuffle mode overrides the manager's unless it is -1. Types 1, 5 and 6
        // also shuffle when the item's default is 1. Infinite items never shuffle.
        return (playbackQueueItem.getShuffleMode() != -1 ? playbackQueueItem.getShuffleMode() : this.shuffleMode) == 1 || ((i == 1 || i == 5 || i == 6) && playbackQueueItem.getDefaultShuffleMode() == 1);
    }

    public final boolean isAssetAvailable(PlaybackQueueItem playbackQueueItem, int i) {
        MediaItem t2 = playbackQueueItem.getItem(i);
        if (t2 == null) {
            return false;
        }
        // With a network, any loaded item counts as available. Offline, it needs a local asset URI
        // or an offline asset from the resolver.
        if (this.environment.isNetworkAvailable()) {
            return true;
        }
        String d2 = t2.getAssetUrl();
        if (d2 != null && !d2.isEmpty() && UriValidator.isValid(Uri.parse(d2))) {
            return true;
        }
        if (this.assetResolver == null || !this.assetResolver.hasOfflineAsset(t2)) {
            return false;
        }
        return true;
    }

    public boolean isEditable() {
        PlaybackQueueItem playbackQueueItem = this.currentItem;
        if (playbackQueueItem == null) {
            return false;
        }
        return !playbackQueueItem.isInfinite();
    }

    private boolean isCurrentItemActive() {
        int i = this.currentIndex;
        // True only when the entry at currentIndex belongs to currentItem.
        return i >= 0 && i < this.itemOrder.size() && this.currentItem != null && itemIdOf(this.itemOrder.get(this.currentIndex)) == this.currentItem.getItemId();
    }

    private void rebuildUpcomingEntries() {
        synchronized (this) {
            this.upcomingEntries = buildUpcomingEntries(this.currentIndex, this.itemOrder, this.queueItems, this.entryCache);
        }
    }

    public final void clearQueueLoader() {
        this.queueLoader.clear();
    }

    public final void resumeQueueLoader() {
        synchronized (this) {
            this.queueLoader.resume();
        }
    }

    private void syncQueueLoader() {
        synchronized (this) {
            this.queueLoader.sync();
        }
    }

    /**
     * Each item is prepared and tracked in restoringItems until it reports back. With no items the
     * load condition opens at once.
     */
    public void restoreItems() {
        synchronized (this) {
            if (this.itemIdCounter.get() < 0) {
                this.itemIdCounter.set(0);
            }
            int size = this.queueItems.size();
            for (int i2 = 0; i2 < size; i2++) {
                PlaybackQueueItem playbackQueueItem = this.queueItems.valueAt(i2);
                this.restoringItems.add(playbackQueueItem);
                playbackQueueItem.start(this, this.environment, this.executor, this.queueHandler, this);
            }
            if (size == 0) {
                this.loadCondition.open();
            }
        }
    }

    public final void handleRefresh() {
        synchronized (this) {
            int i = this.currentIndex;
            // An empty queue with no current index has nothing to refresh. Otherwise the current
            // index moves to the next playable entry at or after it.
            if (i == -1 && this.itemOrder.size() == 0) {
                return;
            }
            this.currentIndex = findPlayableIndex(i, this.itemOrder.size());
            this.upcomingEntries = null;
        }
        this.listenerHandler.obtainMessage(18).sendToTarget();
        this.listenerHandler.obtainMessage(14, 0, 0).sendToTarget();
        if (this.currentIndex == -1) {
            this.listenerHandler.obtainMessage(21, new QueueEmptyException()).sendToTarget();
        }
    }

    public final void handleSetShuffleMode(int i) {
        long f;
        PlaybackQueueItem playbackQueueItem;
        int i5;
        boolean z2;
        int h2;
        int a2;
        synchronized (this) {
            int h = getShuffleMode();
            // Changing shuffle keeps only the current item; every other item is released and its
            // entries dropped. This is reached only when the current entry belongs to currentItem,
            // so itemOrder.get(currentIndex) is in range.
            if (!canSetShuffleMode() || i == h) {
                return;
            }
            this.shuffleMode = i;
            this.currentItem.setDefaultShuffleMode(i);
            f = this.itemOrder.get(this.currentIndex);
            playbackQueueItem = this.currentItem;
            i5 = 0;
            z2 = i == 1;
            h2 = playbackQueueItem.getCount();
            a2 = playbackQueueItem.getItemId();
            int size = this.queueItems.size();
            for (int i3 = 0; i3 < size; i3++) {
                PlaybackQueueItem valueAt = this.queueItems.valueAt(i3);
                if (valueAt != playbackQueueItem) {
                    valueAt.onRelease(true);
                }
            }
            this.listenerHandler.obtainMessage(17, this.shuffleMode, 0).sendToTarget();
        }
        // The new order and cache are built outside the lock on private structures and swapped in
        // by applyQueue.
        LruCache<Long, QueueEntry> lruCache = new LruCache<>(256);
        ItemOrder itemOrder = new ItemOrder(h2);
        SparseArray<PlaybackQueueItem> sparseArray = new SparseArray<>();
        sparseArray.put(playbackQueueItem.getItemId(), playbackQueueItem);
        IndexGenerator indexGenerator;
        int i2;
        if (z2) {
            // The playing entry's index seeds the shuffle and the new current index is 0. In
            // sequential order the current index stays at the playing entry's item index.
            indexGenerator = new ShuffleIndexer(itemIndexOf(f), h2);
            i2 = 0;
        } else {
            indexGenerator = new SequentialIndexer(h2);
            i2 = itemIndexOf(f);
        }
        for (int a3 = indexGenerator.next(); a3 != -1; a3 = indexGenerator.next()) {
            itemOrder.insert(i5, makeEntryId(a2, a3));
            i5++;
        }
        applyQueue(buildUpcomingEntries(i2, itemOrder, sparseArray, lruCache), i2, itemOrder, sparseArray, lruCache);
    }

    public final void handleSetRepeatMode(int i) {
        synchronized (this) {
            if (canSetRepeatMode()) {
                if (i != this.repeatMode) {
                    this.repeatMode = i;
                    this.listenerHandler.obtainMessage(18).sendToTarget();
                    this.listenerHandler.obtainMessage(16, getRepeatMode(), 0).sendToTarget();
                    // Removing before sending coalesces repeated requests into one pending
                    // message. The same pattern is used for code 11.
                    this.queueHandler.removeMessages(10);
                    this.queueHandler.obtainMessage(10).sendToTarget();
                }
            }
        }
    }

    public final void handleMoveEntry(long j, long j2, int i) {
        // Moving onto itself is a no-op. The playing entry can be neither moved nor used as the
        // anchor.
        if (j != j2) {
            synchronized (this) {
                if (isEditable()) {
                    int e = this.itemOrder.indexOf(j);
                    if (e >= 0) {
                        if (e != this.currentIndex) {
                            int e2 = this.itemOrder.indexOf(j2);
                            if (e2 >= 0) {
                                if (e2 != this.currentIndex) {
                                    long current = getEntryId(this.currentIndex);
                                    long b = this.itemOrder.removeAt(e);
                                    // Mode 2 lands before the anchor when moving downward; other
                                    // modes land after it. Example: in [A,B,C,D], moving A onto C
                                    // removes A to give [B,C,D]. Mode 2 then inserts at 1, giving
                                    // [B,A,C,D]; other modes insert at 2, giving [B,C,A,D]. When
                                    // moving upward, both modes land before the anchor.
                                    if (e < e2 && i == 2) {
                                        e2--;
                                    }
                                    this.itemOrder.insert(e2, b);
                                    int i2 = this.currentIndex;
                                    // The current index follows the playing entry.
                                    this.currentIndex = this.itemOrder.indexOf(current);
                                    if (e > i2 || e2 > this.currentIndex) {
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

    public final void handleRemoveEntry(long j) {
        synchronized (this) {
            if (isEditable()) {
                int e = this.itemOrder.indexOf(j);
                if (e >= 0) {
                    if (e != this.currentIndex) {
                        this.itemOrder.removeAt(e);
                        this.entryCache.remove(Long.valueOf(j));
                        if (e > this.currentIndex) {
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

    public final void appendItems(PlaybackQueueItem playbackQueueItem) {
        synchronized (this) {
            int a2 = this.itemOrder.size();
            // The number of new entries is the item's count minus the queue size, which holds only
            // while the queue contains just this item. Example: 20 queued, item now 30, gives 10
            // new entries starting after the last entry's index.
            int h = playbackQueueItem.getCount() - a2;
            if (h > 0) {
                this.itemOrder.ensureCapacity(h + a2);
                int a3 = itemIndexOf(this.itemOrder.get(this.itemOrder.size() - 1)) + 1;
                IndexGenerator indexGenerator = shouldShuffle(playbackQueueItem, 2) ? new ShuffleIndexer(a3, h) : new SequentialIndexer(a3, h);
                int a4 = playbackQueueItem.getItemId();
                int size = this.itemOrder.size();
                int i = size;
                for (int a5 = indexGenerator.next(); a5 != -1; a5 = indexGenerator.next()) {
                    this.itemOrder.insert(i, makeEntryId(a4, a5));
                    i++;
                }
                // upcomingEntries covers at most 100 entries past the current one, so appends
                // farther out leave it valid. The same applies below.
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

    public boolean canInsert(int i) {
        // Types 1, 5 and 6 are always allowed. Other types depend on the current item, and type 2
        // is refused once the current item has more than 50 entries.
        if (!(i == 1 || i == 5 || i == 6)) {
            PlaybackQueueItem playbackQueueItem = this.currentItem;
            if (playbackQueueItem == null) {
                return true;
            }
            if (!playbackQueueItem.allowsInsertionType(i)) {
                return false;
            }
            if (i == 2 && this.currentItem.getCount() > 50) {
                return false;
            }
        }
        return true;
    }

    public final void handleAddItem(PlaybackQueueItem playbackQueueItem, int i) {
        if (playbackQueueItem.getItemId() == -1) {
            playbackQueueItem.setItemId(nextItemId());
        }
        synchronized (this) {
            // A replacing add drops earlier pending adds. When those finish preparing they fall to
            // the release branch of onItemPrepared.
            if (i == 1) {
                this.pendingItems.clear();
            }
            this.pendingItems.put(playbackQueueItem.getItemId(), Pair.create(playbackQueueItem, Integer.valueOf(i)));
        }
        playbackQueueItem.start(this, this.environment, this.executor, this.queueHandler, this);
    }

    public final void resetQueue(int i, int i2, int i3) {
        // All pending work on all three handlers is discarded, including queued listener
        // notifications.
        this.queueHandler.removeCallbacksAndMessages(null);
        this.playerHandler.removeCallbacksAndMessages(null);
        this.listenerHandler.removeCallbacksAndMessages(null);
        // For type 7, the playing entry is mapped to entry 0 of the new item so findEntryIndex can
        // translate the old id. If the playing entry was itself a replacement, the existing link
        // is repointed instead, so the original key always leads to the newest entry. Example:
        // A->B exists and B is playing; replacing it with C turns the link into A->C.
        if (i2 == 7) {
            long f = this.itemOrder.get(this.currentIndex);
            long j = makeEntryId(i3, 0);
            int T2 = indexOfReplacement(f);
            if (T2 != -1) {
                this.replacedEntryIds.setValueAt(T2, Long.valueOf(j));
            } else {
                this.replacedEntryIds.put(f, Long.valueOf(j));
            }
        } else {
            this.replacedEntryIds.clear();
        }
        int size = this.queueItems.size();
        for (int i4 = 0; i4 < size; i4++) {
            this.queueItems.valueAt(i4).onRelease(true);
        }
        this.queueItems.clear();
        this.entryCache.evictAll();
        // The existing order storage is reused when its size is within 100 of the new count;
        // otherwise a fresh one is allocated.
        if (Math.abs(this.itemOrder.size() - i) <= 100) {
            this.itemOrder.clear();
            this.itemOrder.ensureCapacity(i);
        } else {
            this.itemOrder = new ItemOrder(i);
        }
        this.upcomingEntries = null;
        this.currentItem = null;
        this.currentIndex = -1;
    }

    /**
     * This swaps in structures built outside the lock and evicts the old cache. Listeners are told
     * the queue changed, and loader resume and sync are each requested once.
     */
    public final void applyQueue(ArrayList<QueueEntry> arrayList, int i, ItemOrder itemOrder, SparseArray<PlaybackQueueItem> sparseArray, LruCache<Long, QueueEntry> lruCache) {
        synchronized (this) {
            this.upcomingEntries = arrayList;
            this.currentIndex = i;
            this.itemOrder = itemOrder;
            this.queueItems = sparseArray;
            this.entryCache.evictAll();
            this.entryCache = lruCache;
            this.listenerHandler.obtainMessage(18).sendToTarget();
            this.listenerHandler.obtainMessage(14, 0, 0).sendToTarget();
            this.queueHandler.removeMessages(11);
            this.queueHandler.obtainMessage(11).sendToTarget();
            this.queueHandler.removeMessages(10);
            this.queueHandler.obtainMessage(10).sendToTarget();
        }
    }

    public final void insertItem(PlaybackQueueItem playbackQueueItem, int i) {
        synchronized (this) {
            if (!canInsert(i)) {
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
                insertionType = i;
            }
            // A finite replacement is refused when the queue holds several items and entries
            // remain after the current one. The item is released without being discarded, and the
            // error carries the remaining count. Example: 10 entries with current index 3 reports
            // 6.
            if (insertionType == 1 && this.queueItems.size() > 1 && this.currentIndex < this.itemOrder.size() - 1 && !playbackQueueItem.isInfinite()) {
                playbackQueueItem.onRelease(false);
                this.listenerHandler.obtainMessage(21, new PlaybackQueueException(playbackQueueItem, this.itemOrder.size() - this.currentIndex - 1)).sendToTarget();
                return;
            }
            int startIndex = playbackQueueItem.getStartIndex();
            IndexGenerator indexGenerator;
            // When shuffling, the new current index is 0, which relies on the shuffle generator
            // yielding the start entry first.
            if (shouldShuffle(playbackQueueItem, insertionType)) {
                indexGenerator = new ShuffleIndexer(startIndex, itemCount);
                startIndex = 0;
            } else {
                indexGenerator = new SequentialIndexer(itemCount);
            }
            int index = indexGenerator.next();
            // Availability is checked on the item's start entry, or on the first generated index
            // when no start is set.
            if ((insertionType == 1 || insertionType == 5) && !isAssetAvailable(playbackQueueItem, playbackQueueItem.getStartIndex() == -1 ? index : playbackQueueItem.getStartIndex())) {
                playbackQueueItem.onRelease(true);
                this.listenerHandler.obtainMessage(20, Pair.create(playbackQueueItem, new MediaParseException("Network is unreachable with current settings")))
                        .sendToTarget();
                return;
            }
            // Types 1, 5 and 7 clear the queue first. Type 6 keeps the existing entries and only
            // makes the new item current.
            if (insertionType == 1 || insertionType == 5 || insertionType == 7) {
                resetQueue(itemCount, insertionType, playbackQueueItem.getItemId());
            }
            boolean replacesQueue = insertionType == 1 || insertionType == 5 || insertionType == 6;
            if (replacesQueue || insertionType == 7) {
                this.currentItem = playbackQueueItem;
            }
            // Type 3 inserts after the current entry, types 4 and 6 insert at it, and anything
            // else appends. The result is clamped to [0, size]. Example: current 4, size 10, type
            // 3 gives 5. After resetQueue the size is 0, so the position is 0.
            int insertPosition = Math.max(Math.min(insertionType != 3 ? insertionType != 4 ? insertionType != 6 ? this.itemOrder.size() : this.currentIndex : this.currentIndex : 1 + this.currentIndex, this.itemOrder.size()), 0);
            int itemId = playbackQueueItem.getItemId();
            this.queueItems.put(itemId, playbackQueueItem);
            this.itemOrder.ensureCapacity(this.itemOrder.size() + itemCount);
            int position = insertPosition;
            while (index != -1) {
                long entryId = makeEntryId(itemId, index);
                this.itemOrder.insert(position, entryId);
                index = indexGenerator.next();
                position++;
            }
            // This tests the requested type, which stays 6 only when the queue was not empty. The
            // start is offset into the whole queue, and the search then spans every entry.
            // Example: start 2 inserted at 7 gives 9.
            if (i == 6) {
                if (startIndex == -1) {
                    startIndex = insertPosition;
                } else {
                    startIndex += insertPosition;
                }
                itemCount = this.itemOrder.size();
            }
            if (replacesQueue || insertionType == 7) {
                this.currentIndex = findPlayableIndex(startIndex, itemCount);
                if (playbackQueueItem.getShuffleMode() != -1) {
                    this.shuffleMode = playbackQueueItem.getShuffleMode();
                }
            }
            if (insertPosition - this.currentIndex <= 100) {
                this.upcomingEntries = null;
            }
            MediaItem firstItem = playbackQueueItem.getItem(0);
            int type = firstItem != null ? firstItem.getType() : 0;
            this.listenerHandler.obtainMessage(15, i, playbackQueueItem.getContainerKind(), Integer.valueOf(type)).sendToTarget();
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
            this.queueHandler.removeMessages(11);
            this.queueHandler.obtainMessage(11).sendToTarget();
            if (replacesQueue || insertionType == 7) {
                this.queueHandler.removeMessages(10);
                this.queueHandler.obtainMessage(10).sendToTarget();
            }
        }
    }

    public final boolean isEntryPlayable(QueueEntry queueEntry) {
        // A null entry is never playable. The item must be playable and the environment must allow
        // it.
        return queueEntry != null && queueEntry.getItem().isPlayable() && this.environment.isItemAllowed(queueEntry.getItem());
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return this.database.getWritableDatabase();
    }

    @Override
    public boolean handleMessage(Message message) {
        int i = message.what;
        if (i == 1) {
            insertItem((PlaybackQueueItem) message.obj, message.arg1);
            return true;
        } else if (i == 2) {
            handleRemoveEntry(MessageExtras.get(message));
            return true;
        } else if (i == 3) {
            Pair pair = (Pair) message.obj;
            handleMoveEntry(MessageExtras.get(message), ((Long) pair.first).longValue(), ((Integer) pair.second).intValue());
            return true;
        } else if (i == 4) {
            handleSetRepeatMode(message.arg1);
            return true;
        } else if (i == 5) {
            handleSetShuffleMode(message.arg1);
            return true;
        } else if (i == 6) {
            handlePrepareEntry(message.arg1, message.arg2);
            return true;
        } else if (i != 7) {
            switch (i) {
                case 8:
                    handleRefresh();
                    return true;
                case 9:
                    clearQueueLoader();
                    return true;
                case 10:
                    syncQueueLoader();
                    return true;
                case 11:
                    resumeQueueLoader();
                    return true;
                case 12:
                    handleMetadataUpdate(message.arg1, message.arg2, (List) message.obj);
                    return true;
                default:
                    switch (i) {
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
                            Integer num = (Integer) message.obj;
                            for (QueueListener queueListener : this.listeners) {
                                queueListener.onItemAdded(this, num, message.arg1, message.arg2);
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
                            // Reset the database and counter so the next id handed out is 1.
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
            long f = this.itemOrder.get(this.currentIndex);
            this.queueHandler.obtainMessage(12, itemIdOf(f), itemIndexOf(f), list).sendToTarget();
        }
    }

    public final void handleMetadataUpdate(int i, int i2, List list) {
    }

    @Override
    public void onEntryUpdated(PlaybackQueueItem playbackQueueItem, int i) {
        synchronized (this) {
            // Only entries still in the order are cached and announced, so updates for removed
            // entries are dropped.
            long W2 = makeEntryId(playbackQueueItem.getItemId(), i);
            if (this.itemOrder.indexOf(W2) != -1) {
                MediaItem mediaItem = playbackQueueItem.getItem(i);
                if (mediaItem != null) {
                    CachedQueueEntry cachedQueueEntry = new CachedQueueEntry(mediaItem, W2);
                    this.entryCache.put(Long.valueOf(W2), cachedQueueEntry);
                    this.listenerHandler.obtainMessage(19, cachedQueueEntry).sendToTarget();
                }
            }
        }
    }

    public final void handlePrepareEntry(int i, int i2) {
    }

    @Override
    public void setShuffleMode(int i) {
        // While a shuffle request is still pending, later requests are dropped rather than queued.
        if (!this.queueHandler.hasMessages(5)) {
            this.queueHandler.obtainMessage(5, i, 0).sendToTarget();
        }
    }

    @Override
    public void setRepeatMode(int i) {
        this.queueHandler.obtainMessage(4, i, 0).sendToTarget();
    }

    @Override
    public void refresh() {
        this.queueHandler.obtainMessage(8).sendToTarget();
    }

    @Override
    public void reloadQueue() {
        // The condition is opened by restore completion or by failure. The caller blocks for at
        // most 2000 ms even if it never opens.
        this.loadCondition.close();
        this.queueHandler.obtainMessage(9).sendToTarget();
        this.loadCondition.block(2000L);
    }

    @Override
    public void prepareEntry(int i, int i2) {
        this.queueHandler.obtainMessage(6, i, i2).sendToTarget();
    }

    @Override
    public void addItem(PlaybackQueueItem playbackQueueItem, int i) {
        // Code 22 is posted before code 23 on the same looper, so the database reset and counter
        // reset run before the first add.
        if (this.itemIdCounter.get() < 0) {
            this.queueHandler.obtainMessage(22).sendToTarget();
        }
        this.queueHandler.obtainMessage(23, i, 0, playbackQueueItem).sendToTarget();
    }

    @Override
    public int getRepeatMode() {
        synchronized (this) {
            PlaybackQueueItem playbackQueueItem = this.currentItem;
            // Infinite items always report repeat mode 0.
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
                // A non-zero default shuffle on the active current item overrides the stored mode.
                // Infinite items report 0.
                if (isCurrentItemActive() && this.currentItem.getDefaultShuffleMode() != 0) {
                    return this.currentItem.getDefaultShuffleMode();
                }
                return this.shuffleMode;
            }
            return 0;
        }
    }

    @Override
    public QueueEntry getEntry(int i) {
        synchronized (this) {
            return resolveEntry(i, this.itemOrder, this.queueItems, this.entryCache);
        }
    }

    /**
     * Returns null when the index is out of range or the media item is not loaded yet. Built
     * entries are cached by entry id.
     */
    public QueueEntry resolveEntry(int i, ItemOrder itemOrder, SparseArray<PlaybackQueueItem> sparseArray, LruCache<Long, QueueEntry> lruCache) {
        if (i < 0 || i >= itemOrder.size()) {
            return null;
        }
        long f = itemOrder.get(i);
        QueueEntry queueEntry = lruCache.get(Long.valueOf(f));
        if (queueEntry != null) {
            return queueEntry;
        }
        MediaItem t2 = sparseArray.get(itemIdOf(f)).getItem(itemIndexOf(f));
        if (t2 == null) {
            return null;
        }
        CachedQueueEntry cachedQueueEntry = new CachedQueueEntry(t2, f);
        lruCache.put(Long.valueOf(f), cachedQueueEntry);
        return cachedQueueEntry;
    }

    public final int findNextIndex(int i, int i2, ItemOrder itemOrder, SparseArray<PlaybackQueueItem> sparseArray, LruCache<Long, QueueEntry> lruCache) {
        // Without repeat, the last index has no successor. With repeat, the search wraps to 0.
        if (i >= itemOrder.size() - 1 && i2 == 0) {
            return -1;
        }
        int size = itemOrder.size();
        int i3 = i + 1;
        if (i2 != 0 && i3 >= size) {
            i3 = 0;
        }
        // A full pass without a playable entry ends the search.
        int passes = 0;
        for (QueueEntry queueEntry = resolveEntry(i3, itemOrder, sparseArray, lruCache); !isEntryPlayable(queueEntry); queueEntry = resolveEntry(i3, itemOrder, sparseArray, lruCache)) {
            i3++;
            if (i2 != 0 && i3 >= size) {
                i3 = 0;
            }
            if (i3 >= size || ++passes >= size) {
                return -1;
            }
        }
        return i3;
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
    public long getEntryId(int i) {
        synchronized (this) {
            if (i >= 0) {
                if (i < this.itemOrder.size()) {
                    return this.itemOrder.get(i);
                }
            }
            return -1L;
        }
    }

    @Override
    public boolean isPlayable(int i) {
        synchronized (this) {
            return i >= 0 && i < this.itemOrder.size() && isEntryPlayable(getEntry(i));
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
     * Resets to an empty queue with default modes and clears the provider_media_item table before
     * releasing waiters.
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
    public void setCurrentIndex(int i) {
        synchronized (this) {
            // Unchanged or out-of-range indexes are ignored.
            if (this.currentIndex != i && i >= 0) {
                if (i < this.itemOrder.size()) {
                    this.currentIndex = i;
                    this.upcomingEntries = null;
                    this.queueHandler.removeMessages(10);
                    this.queueHandler.obtainMessage(10).sendToTarget();
                }
            }
        }
    }

    /**
     * This collects up to 100 following playable entries without wrapping. It takes the structures
     * as arguments so it can build queues that are not yet installed.
     */
    public final ArrayList<QueueEntry> buildUpcomingEntries(int i, ItemOrder itemOrder, SparseArray<PlaybackQueueItem> sparseArray, LruCache<Long, QueueEntry> lruCache) {
        ArrayList<QueueEntry> arrayList = new ArrayList<>();
        for (int y2 = findNextIndex(i, 0, itemOrder, sparseArray, lruCache); y2 != -1 && arrayList.size() < 100; y2 = findNextIndex(y2, 0, itemOrder, sparseArray, lruCache)) {
            arrayList.add(resolveEntry(y2, itemOrder, sparseArray, lruCache));
        }
        arrayList.trimToSize();
        return arrayList;
    }

    @Override
    public int findEntryIndex(long j) {
        synchronized (this) {
            // An entry id replaced by a type 7 insert is translated to its newest replacement
            // before lookup.
            Long l = this.replacedEntryIds.get(j);
            if (l == null) {
                return getIndexOfEntry(j);
            }
            return getIndexOfEntry(l.longValue());
        }
    }

    @Override
    public int getIndexOfEntry(long j) {
        synchronized (this) {
            return this.itemOrder.indexOf(j);
        }
    }

    @Override
    public int getPreviousIndex(int i) {
        return findPreviousIndex(i, getRepeatMode());
    }

    @Override
    public int getNextIndex(int i) {
        return nextPlayableIndex(i, getRepeatMode());
    }

    @Override
    public int getCurrentIndex() {
        synchronized (this) {
            return this.currentIndex;
        }
    }

    @Override
    public int resolveIndex(int i) {
        synchronized (this) {
            int c = this.itemOrder.size();
            // An in-range index is returned unchanged. Past the end, it clamps to the last index
            // without repeat and wraps with repeat. A negative index gives 0 without repeat. An
            // empty queue is treated as without repeat.
            // Example: size 5, i=7 gives 4 or 2; i=-1 gives 0 or 4.
            if (i >= 0) {
                if (i < c) {
                    return i;
                }
                if (getRepeatMode() == 0 || c == 0) {
                    return c - 1;
                }
                return i % c;
            }
            if (getRepeatMode() != 0 && c != 0) {
                return (i + c) % c;
            }
        }
        return 0;
    }

    @Override
    public void onLoadFinished(PlaybackQueueItem playbackQueueItem) {
        synchronized (this) {
            // A pending item is forwarded to insertItem through playerHandler with its original
            // type. A restoring item counts toward restore completion. Anything else is released.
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
        // Only growth of the current infinite item triggers an append through code 7 on the player
        // looper.
        if (playbackQueueItem.isInfinite() && playbackQueueItem == this.currentItem) {
            this.playerHandler.obtainMessage(7, playbackQueueItem).sendToTarget();
        }
    }

    @Override
    public void onLoadFailed(PlaybackQueueItem playbackQueueItem, IOException iOException) {
        synchronized (this) {
            // Errors count toward restore completion too, so reloadQueue is not left waiting on a
            // failed item.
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
        // Pending messages are cleared first; quitSafely then lets the looper finish without
        // delivering them.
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
