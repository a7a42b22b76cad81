package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider;
import com.apple.android.music.playback.queue.PlaybackQueueItem;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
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
    public final CatalogService catalog;
    public final HttpServer portal;
    public final File downloads;
    public final List<MediaPlayerController> controllers = new ArrayList<>();
    public MediaPlayerController controller;
    private final HandlerThread listenerThread = new HandlerThread("host");
    private final List<Object[]> history = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> seen = new ConcurrentHashMap<>();

    public ControllerHarness() throws Exception {
        this.catalog = CatalogService.start();
        this.portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.portal.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        this.portal.start();
        System.setProperty("captive.portal.url", "http://127.0.0.1:" + this.portal.getAddress().getPort() + "/");
        ConnectivityManager connectivity = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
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
     * Writes the downloaded asset of a catalog song, as the store keeps it: an MP4 file of the
     * given number of 4096-byte samples (about 23 ms each when played).
     */
    public File download(String storeId, int samples) throws IOException {
        byte[] header = ByteBuffer.allocate(20).putInt(12, 600).putInt(16, 600).array();
        File file = new File(this.downloads, storeId + "-3-LWHQ");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(box("moov", box("mvhd", header)));
            out.write(box("mdat", new byte[samples * 4096]));
        }
        return file;
    }

    private static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(8 + body.length);
        out.writeBytes(type);
        out.write(body);
        return bytes.toByteArray();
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
        this.portal.stop(0);
        System.clearProperty("captive.portal.url");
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
