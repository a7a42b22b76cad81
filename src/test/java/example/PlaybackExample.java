/*
 * Runs a whole playback session from the host side: local catalog and portal servers, Wi-Fi, one
 * downloaded asset, and a MediaPlayerController on its own handler thread. The listener methods
 * print every callback, and three of them count down latches that the test thread waits on in
 * order. After release the test polls the play-event database until end events for both songs are
 * stored, then prints every event.
 */
package example;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.media.PlayerError;
import app.media.QueueEntry;
import app.playback.MediaPlayerController;
import app.playback.PlaybackCallbacks;
import app.playback2.EnvironmentFactory;
import app.playback2.PlaybackEnvironment;
import catalog.CatalogService;
import reporting.PlayActivityEvent;
import reporting.PlayEventDatabase;
import testutil.ControllerHarness;
import testutil.Fixtures;

/**
 * The host app's part: a controller that plays a downloaded catalog song, skips to a streamed one
 * (which the subscription asset service refuses), is released, and the stored play events. Each
 * step waits, with a timeout, for the event or state it follows.
 * Run with: mvn -B -q test -Dtest=PlaybackExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExample implements PlaybackCallbacks.Listener {
    /**
     * Each latch starts at 1 and is counted down from a listener callback. Later callbacks leave
     * it at zero.
     */
    private final CountDownLatch firstSong = new CountDownLatch(1);
    private final CountDownLatch ready = new CountDownLatch(1);
    private final CountDownLatch refused = new CountDownLatch(1);

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The catalog and the captive-portal probe are answered on this machine; the device is on Wi-Fi.
        CatalogService.start();
        HttpServer portal = Fixtures.startPortal(null);
        Fixtures.connect(context, ConnectivityManager.TYPE_WIFI);

        // Song 1001 is downloaded: its asset file is in the store, an MP4 of about 2.3 s.
        PlaybackEnvironment environment = EnvironmentFactory.createEnvironment(context);
        Fixtures.song(new File(environment.getPlayerCacheDir(), "downloads/1001-3-LWHQ"), 100);

        HandlerThread host = new HandlerThread("host");
        host.start();
        // The controller gets a handler on the host thread's looper, separate from the test
        // thread, so the test waits on latches instead of reading results directly.
        MediaPlayerController controller = new MediaPlayerController(context, new Handler(host.getLooper()));
        controller.addListener(this);
        controller.prepareQueue(new CatalogPlaybackQueueItemProvider.Builder().songs(1, "1001", "1002").build(), false);
        // the first song is current and, its asset prepared, no longer buffering
        await(firstSong);
        await(ready);
        controller.startPlayback();
        // Polls until the first song has played more than a second before skipping.
        ControllerHarness.waitFor(() -> controller.player.getCurrentPosition() > 1000);
        System.out.println("position: " + controller.player.getCurrentPosition() + " ms; skipping");
        controller.skipToNext();
        // Waits for onError; with the second song streamed, that is the refusal.
        await(refused);
        controller.release();
        // Blocks until the controller's playback thread has ended after release.
        controller.playbackThread.join();

        // Opened over the same environment, so it reads the events the controller stored.
        PlayEventDatabase database = new PlayEventDatabase(environment);
        // both songs' end events
        ControllerHarness.waitFor(() -> database.getAllEvents().stream().filter(event -> event.eventType == 0)
                .map(event -> event.itemSubscriptionId).distinct().count() == 2);
        for (PlayActivityEvent event : database.getAllEvents()) {
            System.out.println("play event: type " + event.eventType + ", end reason " + event.eventEndReasonType
                    + ", item " + event.itemSubscriptionId + ", from " + event.itemStartPosition + " to " + event.itemEndPosition + " ms");
        }
        database.close();
        // Stopped last, after the database is closed.
        Fixtures.stopPortal(portal);
    }

    /**
     * A 10-second cap turns a callback that never comes into an AssertionError instead of a hang.
     */
    private static void await(CountDownLatch latch) throws InterruptedException {
        if (!latch.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("timed out");
        }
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
        // Only a change to not buffering releases the ready latch.
        if (!buffering) {
            this.ready.countDown();
        }
    }

    @Override
    public void onError(PlaybackCallbacks callbacks, PlayerError error) {
        System.out.println("error: " + error.getCause());
        // Any error releases this latch, not only the refusal.
        this.refused.countDown();
    }

    @Override
    public void onIndexChanged(PlaybackCallbacks callbacks, QueueEntry previous, QueueEntry current) {
        // current is null when no entry is current, so its title is read only after the check.
        System.out.println("now playing: " + (current == null ? "nothing" : current.getItem().getTitle()));
        // First Light is the title the catalog gives song 1001.
        if (current != null && current.getItem().getTitle().equals("First Light")) {
            this.firstSong.countDown();
        }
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
        // endPosition is printed in milliseconds.
        System.out.println("left " + entry.getItem().getTitle() + " at " + endPosition + " ms");
    }
}
