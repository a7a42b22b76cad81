package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;

import app.media.PlayerError;
import app.media.QueueEntry;
import app.playback.MediaPlayerController;
import app.playback.PlaybackCallbacks;
import app.playback2.EnvironmentFactory;
import app.playback2.PlaybackEnvironment;
import catalog.CatalogService;
import reporting.PlayActivityEvent;
import reporting.PlayEventDatabase;

/**
 * The host app's part: a controller that plays a downloaded catalog song, skips to a streamed one
 * (which the subscription asset service refuses), is released, and the stored play events.
 * Run with: mvn -B -q test -Dtest=PlaybackExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExample implements PlaybackCallbacks.Listener {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The catalog and the captive-portal probe are answered on this machine; the device is on Wi-Fi.
        CatalogService.start();
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        portal.start();
        System.setProperty("captive.portal.url", "http://127.0.0.1:" + portal.getAddress().getPort() + "/");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Song 1001 is downloaded: its asset file is in the store, an MP4 of about 2.3 s.
        PlaybackEnvironment environment = EnvironmentFactory.createEnvironment(context);
        File asset = new File(environment.getPlayerCacheDir(), "downloads/1001-3-LWHQ");
        asset.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(asset)) {
            out.write(ByteBuffer.allocate(36).putInt(36).put("moov".getBytes()).putInt(28).put("mvhd".getBytes())
                    .putInt(28, 600).putInt(32, 1380).array());
            out.write(ByteBuffer.allocate(8).putInt(8 + 100 * 4096).put("mdat".getBytes()).array());
            out.write(new byte[100 * 4096]);
        }

        HandlerThread host = new HandlerThread("host");
        host.start();
        MediaPlayerController controller = new MediaPlayerController(context, new Handler(host.getLooper()));
        controller.addListener(this);
        controller.prepareQueue(new CatalogPlaybackQueueItemProvider.Builder().songs(1, "1001", "1002").build(), true);
        Thread.sleep(1500);
        System.out.println("position: " + controller.player.getCurrentPosition() + " ms; skipping");
        controller.skipToNext();
        Thread.sleep(1500);
        controller.release();
        controller.playbackThread.join();
        Thread.sleep(500);

        PlayEventDatabase database = new PlayEventDatabase(environment);
        for (PlayActivityEvent event : database.getAllEvents()) {
            System.out.println("play event: type " + event.eventType + ", end reason " + event.eventEndReasonType
                    + ", item " + event.itemSubscriptionId + ", from " + event.itemStartPosition + " to " + event.itemEndPosition + " ms");
        }
        database.close();
        portal.stop(0);
    }

    @Override
    public void onInitialized(PlaybackCallbacks callbacks) {
        System.out.println("initialized");
    }

    @Override
    public void onPlaybackStateChanged(PlaybackCallbacks callbacks, int previousState, int newState) {
        System.out.println("state: " + MediaPlayerController.stateName(previousState) + " -> " + MediaPlayerController.stateName(newState));
    }

    @Override
    public void onStarted(PlaybackCallbacks callbacks) {
        System.out.println("started");
    }

    @Override
    public void onBufferingChanged(PlaybackCallbacks callbacks, boolean buffering) {
        System.out.println("buffering: " + buffering);
    }

    @Override
    public void onError(PlaybackCallbacks callbacks, PlayerError error) {
        System.out.println("error: " + error.getCause());
    }

    @Override
    public void onIndexChanged(PlaybackCallbacks callbacks, QueueEntry previous, QueueEntry current) {
        System.out.println("now playing: " + (current == null ? "nothing" : current.getItem().getTitle()));
    }

    @Override
    public void onQueueUpdated(PlaybackCallbacks callbacks, List<QueueEntry> upcoming) {
        System.out.println("up next: " + upcoming.size() + " entries");
    }

    @Override
    public void onPlayerStateChanged(PlaybackCallbacks callbacks, int insertionType, int containerType, int itemType) {
        System.out.println("queue item added: insertion type " + insertionType);
    }

    @Override
    public void onRepeatChanged(PlaybackCallbacks callbacks, int repeatMode) {
        System.out.println("repeat mode: " + repeatMode);
    }

    @Override
    public void onAudioSessionChanged(PlaybackCallbacks callbacks, int shuffleMode) {
        System.out.println("shuffle mode: " + shuffleMode);
    }

    @Override
    public void onItemChanged(PlaybackCallbacks callbacks, QueueEntry entry) {
        System.out.println("item updated: " + entry.getItem().getTitle());
    }

    @Override
    public void onItemTransition(PlaybackCallbacks callbacks, QueueEntry entry, long endPosition) {
        System.out.println("left " + entry.getItem().getTitle() + " at " + endPosition + " ms");
    }
}
