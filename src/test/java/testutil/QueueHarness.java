/*
 * Runs a PlaybackQueueManager for tests, with its player and listener handlers on two threads of
 * the harness's own and the harness registered as its listener. Each listener callback pushes a
 * {name, arguments...} array onto a blocking queue. await takes events off that queue in order
 * until one has the wanted name. settle waits until the manager's handlers have run what was
 * posted to them. add and restart call settle and then drop the leftover events, so the next await
 * sees only what came after.
 */
package testutil;

import android.os.Handler;
import android.os.HandlerThread;

import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider;
import com.apple.android.music.playback.queue.PlaybackQueue;
import com.apple.android.music.playback.queue.PlaybackQueueItem;
import com.apple.android.music.playback.queue.PlaybackQueueManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.cache.AssetResolver;
import app.media.QueueEntry;
import app.playback2.EnvironmentFactory;
import app.playback2.PlaybackEnvironment;
import catalog.CatalogService;

/**
 * A PlaybackQueueManager on its own player and listener threads, as the engine builds it, with
 * the catalog stand-in running. Records every queue event as {name, arguments...}.
 */
public final class QueueHarness implements PlaybackQueue.QueueListener {
    /**
     * Bounds each single wait: each poll in await, each handler round trip in settle, and the
     * whole loop in stored.
     */
    private static final long TIMEOUT_MS = 10000;

    public final PlaybackEnvironment environment;
    public PlaybackQueueManager queue;
    private final HandlerThread playerThread = new HandlerThread("player");
    private final HandlerThread listenerThread = new HandlerThread("listener");
    /**
     * Filled on the listener thread and drained by the test thread; the blocking queue makes that
     * hand-over thread-safe and lets await wait with a timeout.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    public QueueHarness() throws Exception {
        CatalogService.start();
        this.environment = EnvironmentFactory.createEnvironment(RuntimeEnvironment.getApplication());
        this.playerThread.start();
        this.listenerThread.start();
        // HandlerThread.getLooper returns null for a thread that has not started, so both threads
        // start before the manager is built.
        this.queue = newQueue();
    }

    private PlaybackQueueManager newQueue() {
        PlaybackQueueManager manager = new PlaybackQueueManager(this.environment, new AssetResolver(this.environment),
                new Handler(this.playerThread.getLooper()), new Handler(this.listenerThread.getLooper()));
        manager.addListener(this);
        return manager;
    }

    /**
     * Lets pending work (saves included) finish, releases the manager and makes a new one.
     */
    public PlaybackQueueManager restart() throws InterruptedException {
        // Events are cleared after release so the new manager's awaits see only its own events;
        // the two threads are reused.
        settle();
        this.queue.release();
        this.events.clear();
        this.queue = newQueue();
        return this.queue;
    }

    /**
     * Adds the item and returns the first event of the given name; the other events it caused are
     * dropped.
     */
    public Object[] add(PlaybackQueueItem item, int type, String event) throws InterruptedException {
        this.queue.addItem(item, type);
        // await drops any events ahead of the named one; settle and the clear after it then drop
        // the rest, including events posted after the match.
        Object[] args = await(event);
        settle();
        this.events.clear();
        return args;
    }

    /**
     * Adds a catalog item that loads, and waits until its rows are stored.
     */
    public void load(PlaybackQueueItem item, int type) throws InterruptedException {
        add(item, type, "itemAdded");
        // stored casts the item, so only CatalogPlaybackQueueItemProvider items may be passed
        // here; any other item type throws ClassCastException.
        stored(item);
    }

    public void stored(PlaybackQueueItem item) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // A non-null cursor is taken to mean the rows are stored; it is checked every 10 ms for at
        // most TIMEOUT_MS in total.
        while (((CatalogPlaybackQueueItemProvider) item).cursor == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("rows not stored");
            }
            Thread.sleep(10);
        }
    }

    public Object[] await(String name) throws InterruptedException {
        Object[] args;
        // The timeout applies to each poll and not to the whole search, so events of other names
        // arriving every second keep it waiting past 10 s. Those events are consumed and lost.
        while ((args = this.events.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS)) != null) {
            if (args[0].equals(name)) {
                return args;
            }
        }
        throw new AssertionError("no " + name + " event");
    }

    /**
     * Waits until what is already posted to the manager's player, queue and listener handlers,
     * and what that posts on, has run.
     */
    public void settle() throws InterruptedException {
        Handler[] handlers = {this.queue.playerHandler, this.queue.queueHandler, this.queue.listenerHandler};
        boolean idle;
        do {
            idle = true;
            for (Handler handler : handlers) {
                CountDownLatch done = new CountDownLatch(1);
                // A Looper runs posted messages in order, so once the latch counts down,
                // everything already posted to that handler without a delay has run.
                handler.post(done::countDown);
                if (!done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    throw new AssertionError("handler stuck");
                }
            }
            // A message a handler posted while the round ran needs another round.
            for (Handler handler : handlers) {
                // MessageQueue.isIdle is true when no message is due, so a delayed message does
                // not keep this loop going.
                idle &= handler.getLooper().getQueue().isIdle();
            }
        } while (!idle);
    }

    public List<String> titles() {
        List<String> titles = new ArrayList<>();
        // The titles follow index order, and an index with no entry gives null, so positions still
        // line up with the queue.
        for (int i = 0; i < this.queue.getItemCount(); i++) {
            QueueEntry entry = this.queue.getEntry(i);
            titles.add(entry == null ? null : entry.getItem().getTitle());
        }
        return titles;
    }

    public List<String> upNext() {
        List<String> titles = new ArrayList<>();
        // Only the upcoming entries, as the manager reports them, not the whole queue.
        for (QueueEntry entry : this.queue.getUpcomingEntries()) {
            titles.add(entry.getItem().getTitle());
        }
        return titles;
    }

    public void release() {
        // The manager is released without settle, so work still pending may not run; quitSafely
        // then lets each thread finish only the messages already due.
        this.queue.release();
        this.playerThread.quitSafely();
        this.listenerThread.quitSafely();
    }

    private void record(Object... args) {
        // Called from the listener callbacks on the thread that delivers them; the first element
        // is the name await matches on.
        this.events.add(args);
    }

    @Override
    public void onItemError(PlaybackQueue queue, PlaybackQueueItem item, Exception exception) {
        record("itemError", item, exception);
    }

    @Override
    public void onEntryUpdated(PlaybackQueue queue, QueueEntry entry) {
        record("entryUpdated", entry);
    }

    @Override
    public void onItemAdded(PlaybackQueue queue, int mediaType, int type, int containerType) {
        // The arguments are kept in callback order, so args[1] is the media type, args[2] the type
        // and args[3] the container type.
        record("itemAdded", mediaType, type, containerType);
    }

    @Override
    public void onQueueReplaced(PlaybackQueue queue, int type) {
        record("replaced", type);
    }

    @Override
    public void onQueueItemsChanged(PlaybackQueue queue, int type) {
        record("itemsChanged", type);
    }

    @Override
    public void onQueueError(PlaybackQueue queue, Exception exception) {
        record("queueError", exception);
    }

    @Override
    public void onQueueChanged(PlaybackQueue queue) {
        record("changed");
    }

    @Override
    public void onRepeatModeChanged(PlaybackQueue queue, int mode) {
        record("repeat", mode);
    }

    @Override
    public void onShuffleModeChanged(PlaybackQueue queue, int mode) {
        record("shuffle", mode);
    }
}
