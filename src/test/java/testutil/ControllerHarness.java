package testutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider;
import com.apple.android.music.playback.queue.PlaybackQueueItem;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.media.PlayerError;
import app.media.QueueEntry;
import app.playback.MediaPlayerController;
import app.playback.PlaybackCallbacks;
import app.playback2.EnvironmentFactory;
import catalog.CatalogService;

/**
 * A MediaPlayerController as a host app makes it: on Wi-Fi, with the catalog stand-in and a
 * captive-portal probe on this machine, and a listener on a thread of its own that records every
 * event as {name, arguments...}.
 */
public final class ControllerHarness implements PlaybackCallbacks.Listener {
    private static final long TIMEOUT_MS = 10000;

    public final Context context = RuntimeEnvironment.getApplication();
    public final HttpServer portal;
    public final File downloads;
    public final List<MediaPlayerController> controllers = new ArrayList<>();
    public MediaPlayerController controller;
    private final HandlerThread listenerThread = new HandlerThread("host");
    private final List<Object[]> history = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> seen = new ConcurrentHashMap<>();

    public ControllerHarness() throws Exception {
        CatalogService.start();
        this.portal = Fixtures.startPortal(null);
        Fixtures.connect(this.context, ConnectivityManager.TYPE_WIFI);
        this.downloads = new File(EnvironmentFactory.createEnvironment(this.context).getPlayerCacheDir(), "downloads");
        this.listenerThread.start();
    }

    public static PlaybackQueueItem songs(String... ids) {
        return new CatalogPlaybackQueueItemProvider.Builder().songs(1, ids).build();
    }

    /**
     * A new controller, as a host app creates it, with the recorder as its listener.
     */
    public MediaPlayerController start() {
        this.controller = new MediaPlayerController(this.context, new Handler(this.listenerThread.getLooper()));
        this.controller.addListener(this);
        this.controllers.add(this.controller);
        return this.controller;
    }

    /**
     * Releases the controller, waits until its playback thread ended, and starts a new one.
     */
    public MediaPlayerController restart() throws InterruptedException {
        this.controller.release();
        this.controller.playbackThread.join(TIMEOUT_MS);
        clear();
        return start();
    }

    /**
     * Writes the downloaded asset of a catalog song, as the store keeps it (see Fixtures.song).
     */
    public File download(String storeId, int samples) throws IOException {
        return Fixtures.song(new File(this.downloads, storeId + "-3-LWHQ"), samples);
    }

    /**
     * A new controller that plays these songs, once their item's timeline is known (commands act
     * on the item from then on).
     */
    public MediaPlayerController playing(String... ids) throws InterruptedException {
        MediaPlayerController c = start();
        c.prepareQueue(songs(ids), true);
        await("started");
        awaitState(1);
        return c;
    }

    public long position() {
        return this.controller.player.getCurrentPosition();
    }

    /**
     * The arguments of the next event of this name that was not yet awaited; events of other
     * names stay for their own awaits.
     */
    public Object[] await(String name) throws InterruptedException {
        Object[] event = heard(name, TIMEOUT_MS);
        if (event == null) {
            throw new AssertionError("no " + name + " event");
        }
        return event;
    }

    /**
     * The next event of this name that comes within the time, or null.
     */
    public Object[] heard(String name, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        int from = this.seen.getOrDefault(name, 0);
        while (true) {
            int size = this.history.size();
            for (int i = from; i < size; i++) {
                if (this.history.get(i)[0].equals(name)) {
                    this.seen.put(name, i + 1);
                    return this.history.get(i);
                }
            }
            from = size;
            if (System.currentTimeMillis() > end) {
                this.seen.put(name, from);
                return null;
            }
            Thread.sleep(10);
        }
    }

    /**
     * Waits for the playback state to change to this state.
     */
    public void awaitState(int state) throws InterruptedException {
        while ((int) await("state")[2] != state) {
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + TIMEOUT_MS; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    /**
     * Marks every event so far as heard.
     */
    public void clear() {
        for (Object[] event : this.history) {
            this.seen.put((String) event[0], this.history.size());
        }
    }

    /**
     * Releases every controller made and waits until their playback threads ended.
     */
    public void release() throws InterruptedException {
        for (MediaPlayerController made : this.controllers) {
            made.release();
            made.playbackThread.join(TIMEOUT_MS);
        }
        this.listenerThread.quitSafely();
        Fixtures.stopPortal(this.portal);
    }

    private void record(Object... event) {
        this.history.add(event);
    }

    @Override
    public void onPlaybackStateChanged(PlaybackCallbacks callbacks, int previousState, int newState) {
        record("state", previousState, newState);
    }

    @Override
    public void onStarted(PlaybackCallbacks callbacks) {
        record("started");
    }

    @Override
    public void onInitialized(PlaybackCallbacks callbacks) {
        record("initialized");
    }

    @Override
    public void onBufferingChanged(PlaybackCallbacks callbacks, boolean buffering) {
        record("buffering", buffering);
    }

    @Override
    public void onError(PlaybackCallbacks callbacks, PlayerError error) {
        record("error", error);
    }

    @Override
    public void onIndexChanged(PlaybackCallbacks callbacks, QueueEntry previous, QueueEntry current) {
        record("index", previous, current);
    }

    @Override
    public void onQueueUpdated(PlaybackCallbacks callbacks, List<QueueEntry> upcoming) {
        record("queue", upcoming);
    }

    @Override
    public void onPlayerStateChanged(PlaybackCallbacks callbacks, int insertionType, int containerType, int itemType) {
        record("added", insertionType, containerType, itemType);
    }

    @Override
    public void onRepeatChanged(PlaybackCallbacks callbacks, int repeatMode) {
        record("repeat", repeatMode);
    }

    @Override
    public void onAudioSessionChanged(PlaybackCallbacks callbacks, int shuffleMode) {
        record("shuffle", shuffleMode);
    }

    @Override
    public void onItemChanged(PlaybackCallbacks callbacks, QueueEntry entry) {
        record("item", entry);
    }

    @Override
    public void onItemTransition(PlaybackCallbacks callbacks, QueueEntry entry, long endPosition) {
        record("transition", entry, endPosition);
    }
}
