/*
 * Builds QueueMediaSource over a QueueHarness queue with a real metadata loader, asset resolver,
 * license manager and AssetRequestManager, and prepares a player from N4.f_2.a with it on an
 * events thread. A proxy records each Player.EventListener call as its name and first argument,
 * and next waits for a named one. One test follows the timeline through a prepared period, repeat
 * mode and a queue change; the other checks that a refused asset surfaces as a player error after
 * play was asked for while the asset was still resolving.
 */
package app.playback.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static testutil.ControllerHarness.songs;
import static testutil.ControllerHarness.waitFor;

import android.net.ConnectivityManager;
import android.os.HandlerThread;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.cache.AssetResolver;
import app.cache.CacheReader;
import app.license.LicenseManager;
import app.media.MediaPeriodException;
import app.playback.metadata.MetadataLoader;
import app.playback2.PlaybackEnvironment;
import player.Player;
import player.Timeline;
import source.MediaPeriod;
import source.MediaSource;
import testutil.Fixtures;
import testutil.QueueHarness;

/**
 * The source the engine builds over the queue, given to the engine stand-in as PlaybackEngine
 * gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueMediaSourceTest {
    private final HandlerThread events = new HandlerThread("events");
    private final BlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();
    private QueueHarness h;
    private N4.e_2 player;
    private QueueMediaSource source;
    private HttpServer portal;

    @Before
    public void setUp() throws Exception {
        h = new QueueHarness();
        PlaybackEnvironment env = h.environment;
        Fixtures.connect(env.getContext(), ConnectivityManager.TYPE_WIFI);
        events.start();
        // The player uses the events thread's looper, so listener calls arrive on that thread
        // while the test thread reads heard.
        player = N4.f_2.a(new N4.s_2[0], new m5.b_2(),
                new N4.c_2(new n5.f_2(true, 65536), 50000, 50000, 5000, 10000), events.getLooper());
        player.addListener((Player.EventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Player.EventListener.class}, (proxy, method, args) -> {
                    // Calls without arguments are recorded with null.
                    heard.add(new Object[]{method.getName(), args == null ? null : args[0]});
                    return null;
                }));
        AssetResolver resolver = new AssetResolver(env);
        BandwidthEstimator estimator = new BandwidthEstimator(env.getContext());
        AssetSource.AssetErrorListener errors = (code, detail) -> { };
        LicenseManager licenses = new LicenseManager(env, errors);
        source = new QueueMediaSource(h.queue, new MetadataLoader(env, new CacheReader(resolver), resolver, estimator),
                resolver, new AssetRequestManager(env, resolver, new FlavorSelector(env, estimator), licenses, errors),
                licenses, null, env);
    }

    @After
    public void tearDown() {
        player.f();
        h.release();
        events.quitSafely();
        Fixtures.stopPortal(portal);
    }

    /**
     * The argument of the next call of the named listener method.
     */
    private Object next(String name) throws InterruptedException {
        Object[] call;
        // Calls of other names are discarded; after 10 s with no call at all the wait fails with
        // "no" and the name.
        while ((call = heard.poll(10, TimeUnit.SECONDS)) != null) {
            if (call[0].equals(name)) {
                return call[1];
            }
        }
        throw new AssertionError("no " + name);
    }

    private static long durationUs(Timeline timeline, int window) {
        return timeline.getWindow(window, new Timeline.Window(), false, 0).durationUs;
    }

    @Test
    public void playerGetsATimelineThatFollowsTheQueueAndAPreparedPeriod() throws Exception {
        // A stored asset for 1001 lets the first entry resolve locally.
        AssetRequestManagerTest.mp4(new File(new File(h.environment.getPlayerCacheDir(), "downloads"), "1001-3-LWHQ"));
        h.load(songs("1001", "1002"), 1);

        player.c(source);
        waitFor(() -> player.getPlaybackState() == 3);
        assertTrue(source.periods.get(0) instanceof StreamingPeriod);
        // a play message handled after the asset info started the stream builds no second source
        StreamingPeriod period = (StreamingPeriod) source.periods.get(0);
        MediaSource stream = period.mediaSource;
        period.onMessage(1, null);
        assertSame(stream, period.mediaSource);
        // a play request is taken while this period is the player's current one, in any state
        period.onPlayWhenReadyChanged(true, 1);
        assertTrue(period.playing.get());
        Timeline timeline = player.getCurrentTimeline();
        assertEquals(2, timeline.getWindowCount());
        // the stream's duration for the prepared entry, the item's own for the next
        assertEquals(durationUs(source.timelines.get(0), 0), durationUs(timeline, 0));
        // 187000000 µs, 187 s, is the second item's own duration, as no stream exists for it yet.
        assertEquals(187000000L, durationUs(timeline, 1));
        // The next period after 0 is 1; once the queue's repeat mode is 1 and the harness settles,
        // the same timeline object wraps to 0, so it reads the queue live.
        assertEquals(1, timeline.getNextPeriodIndex(0, 0, false));
        h.queue.setRepeatMode(1);
        h.settle();
        assertEquals(0, timeline.getNextPeriodIndex(0, 0, false));

        player.e(new N4.e_2.b_2[0]);
        // Events so far are dropped so the next timeline change is the one from this load.
        heard.clear();
        h.load(songs("1004"), 2);
        // The two entries plus the loaded one make three windows.
        assertEquals(3, ((Timeline) next("onTimelineChanged")).getWindowCount());

        // Index 3 is one past the last window (0 to 2); the period is still created and reports
        // the missing entry only when asked for its prepare error.
        MediaPeriod past = source.createPeriod(new MediaSource.MediaPeriodId(3), null);
        try {
            past.maybeThrowPrepareError();
            fail("no error past the end");
        } catch (MediaPeriodException expected) {
            assertEquals("No queue entry for period 3", expected.getMessage());
        }
    }

    @Test
    public void refusedEntryReachesThePlayerAfterPlayDuringResolution() throws Exception {
        // probed opens when the portal gets its probe; answer holds the portal's reply, keeping
        // the asset resolving until the test releases it.
        CountDownLatch probed = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        portal = Fixtures.startPortal(() -> {
            probed.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the interrupted wait cleared.
                Thread.currentThread().interrupt();
            }
        });
        h.load(songs("1003"), 1);

        player.c(source);
        // The portal was reached, so the asset is resolving now.
        assertTrue(probed.await(10, TimeUnit.SECONDS));
        // play while the asset is still resolving; both hops on the playback thread finish first
        player.a(true);
        player.e(new N4.e_2.b_2[0]);
        player.e(new N4.e_2.b_2[0]);
        answer.countDown();

        N4.d_2 error = (N4.d_2) next("onPlayerError");
        // The error's cause carries the lookup failure message.
        assertEquals("No asset found for item id: 1003", error.g().getMessage());
    }
}
