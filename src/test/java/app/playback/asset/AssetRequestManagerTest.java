/*
 * Exercises AssetRequestManager over a Robolectric environment with the real AssetResolver,
 * FlavorSelector and LicenseManager. Requests are posted to a HandlerThread of their own, and the
 * callback puts each outcome, a MediaAssetInfo or an IOException, in a blocking queue that the
 * test thread polls with a 10 s limit. Assets are MP4 files built from boxes, found either at a
 * file URL on the item or in the player cache's downloads directory under names of item id, a
 * number and a flavor. Error codes sent to the listener gather in reported as code, detail pairs.
 */
package app.playback.asset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static testutil.Fixtures.box;
import static testutil.Fixtures.connect;
import static testutil.Fixtures.override;
import static testutil.Fixtures.startPortal;
import static testutil.Fixtures.stopPortal;
import static testutil.Fixtures.write;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.OperationCanceledException;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.cache.AssetResolver;
import app.license.LicenseManager;
import app.media.MediaAssetInfo;
import app.media.MediaItem;
import app.media.MediaItem2;
import app.media.MediaNotFoundException;
import app.media.MediaParseException;
import app.media.MediaPlaybackException;
import app.playback2.EnvironmentFactory;
import app.playback2.PlaybackEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetRequestManagerTest {
    /**
     * A schm box with four zero bytes and the scheme type cbcs; the asset info must return these
     * bytes unchanged.
     */
    static final byte[] SINF = box("schm", new byte[4], "cbcs".getBytes());

    private final Application app = RuntimeEnvironment.getApplication();
    private final PlaybackEnvironment env = EnvironmentFactory.createEnvironment(app);
    /**
     * A thread-safe list, as errors may be reported from the request thread while the test thread
     * reads it.
     */
    private final List<Object> reported = new CopyOnWriteArrayList<>();
    private final AssetSource.AssetErrorListener errors = (code, detail) -> reported.addAll(Arrays.asList(code, detail));
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Both outcomes go to the same queue, so a test reads them in the order the manager delivered
     * them.
     */
    private final RequestCallback callback = new RequestCallback() {
        @Override
        public void onFailure(MediaItem item, IOException exception) {
            results.add(exception);
        }

        @Override
        public void onSuccess(MediaItem item, MediaAssetInfo info) {
            results.add(info);
        }
    };
    private final HandlerThread thread = new HandlerThread("requests");
    private Handler handler;
    private File downloads;
    private AssetRequestManager manager;
    private HttpServer portal;

    @Before
    public void setUp() {
        // Started before getLooper, which returns null for a thread that has not started.
        thread.start();
        handler = new Handler(thread.getLooper());
        // Wi-Fi by default; tests that need no network change it.
        connect(app, ConnectivityManager.TYPE_WIFI);
        // Stored assets are looked up here by names such as 1001-3-LWHQ.
        downloads = new File(env.getPlayerCacheDir(), "downloads");
        downloads.mkdirs();
        manager = newManager(env, new LicenseManager(env, errors));
    }

    @After
    public void tearDown() {
        // quitSafely lets messages already queued run before the looper stops.
        thread.quitSafely();
        stopPortal(portal);
    }

    /**
     * Lets a test swap the environment or the AssetSource while keeping the shared error listener.
     */
    private AssetRequestManager newManager(PlaybackEnvironment environment, AssetSource source) {
        return new AssetRequestManager(environment, new AssetResolver(environment),
                new FlavorSelector(environment, new BandwidthEstimator(app)), source, errors);
    }

    static MediaItem2 song(String id) {
        MediaItem2 item = new MediaItem2();
        item.storeId = id;
        item.type = 1;
        item.title = "Song " + id;
        // 201000 ms matches the 201 s written into the MP4 headers.
        item.durationMillis = 201000;
        return item;
    }

    /**
     * An MP4 file of 201 s (120600 units at 600 a second) whose audio is protected by SINF.
     */
    static File mp4(File file) throws IOException {
        // In an mvhd of version 0 the timescale sits at byte 12 and the duration at byte 16:
        // 120600 / 600 = 201 s, the 201000000 µs the tests expect.
        byte[] header = ByteBuffer.allocate(20).putInt(12, 600).putInt(16, 120600).array();
        // The stsd payload is four bytes of version and flags and an entry count of 1, followed by
        // one enca entry whose sinf carries SINF.
        byte[] stsd = box("stsd", new byte[]{0, 0, 0, 0, 0, 0, 0, 1}, box("enca", new byte[28], box("sinf", SINF)));
        return write(file, box("ftyp", "M4A ".getBytes()), box("moov", box("mvhd", header),
                box("trak", box("mdia", box("minf", box("stbl", stsd))))));
    }

    private Object request(MediaItem item) throws InterruptedException {
        // Issued on the request thread's looper; the outcome comes back through the callback.
        handler.post(() -> manager.requestAsset(item, callback, false));
        return result();
    }

    private Object result() throws InterruptedException {
        // Null after 10 s means no callback came, reported as "no result".
        Object result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        return result;
    }

    @Test
    public void downloadedFileResolvesWithItsSizeAndMetadata() throws Exception {
        File file = mp4(new File(app.getFilesDir(), "song.m4a"));
        MediaItem2 item = song("1001");
        item.assetUrl = Uri.fromFile(file).toString();

        MediaAssetInfo info = (MediaAssetInfo) request(item);
        // A local file keeps its own URL as the manifest, counts as offline, takes the file length
        // as size and reads duration and SINF from its boxes.
        assertEquals(item.assetUrl, info.getManifestUrl());
        assertEquals(MediaAssetInfo.STATUS_PLAYABLE, info.getStatus());
        assertTrue(info.isOffline());
        assertEquals(file.length(), info.size);
        assertEquals(201000000L, info.durationUs);
        assertArrayEquals(SINF, info.sinf);
    }

    @Test
    public void missingOrUnreadableFileFallsThroughToTheStore() throws Exception {
        File stored = mp4(new File(downloads, "1001-3-LWHQ"));
        File corrupt = write(new File(app.getFilesDir(), "corrupt.m4a"), "not an mp4 file".getBytes());
        // Both a missing file and one that is not an MP4 fall back to the stored asset for the
        // same id.
        for (File file : new File[]{new File(app.getFilesDir(), "missing.m4a"), corrupt}) {
            MediaItem2 item = song("1001");
            item.assetUrl = Uri.fromFile(file).toString();
            assertEquals(Uri.fromFile(stored).toString(), ((MediaAssetInfo) request(item)).getManifestUrl());
        }
    }

    @Test
    public void storeHitResolvesWithoutTheNetwork() throws Exception {
        // -1 leaves no network, so only the store can answer.
        connect(app, -1);
        File stored = mp4(new File(downloads, "1002-3-SLW"));
        MediaAssetInfo info = (MediaAssetInfo) request(song("1002"));
        assertEquals(Uri.fromFile(stored).toString(), info.getManifestUrl());
        // The tag 3 matches the number in the stored file name.
        assertEquals(3, info.tag);
        assertEquals(201000000L, info.durationUs);

        // Once the stored file no longer parses and no network is there to fall back on, the
        // failure is a MediaParseException naming the network.
        write(stored, "damaged".getBytes());
        assertEquals("Network is unreachable with current settings", ((MediaParseException) request(song("1002"))).getMessage());
    }

    @Test
    public void streamedItemIsRefused() throws Exception {
        // Nothing listens on port 1 here, so the captive portal check fails and the request fails
        // with an IOException from that check.
        System.setProperty("captive.portal.url", "http://127.0.0.1:1/");
        assertTrue(((IOException) request(song("1003"))).getMessage().startsWith("Checking captive portal"));

        // With a portal answering, the streamed 1003 is not found, and a required lease cannot be
        // acquired.
        portal = startPortal(null);
        assertTrue(request(song("1003")) instanceof MediaNotFoundException);
        try {
            manager.ensureLease(true, true);
            fail("lease granted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("could not acquire the lease"));
        }

        // without prefetch, a network request asks the service through FlavorFetcher
        manager = newManager(override(PlaybackEnvironment.class, env, "isPrefetchEnabled", false), new LicenseManager(env, errors));
        assertEquals("Subscription asset service refused asset 1003", ((IOException) request(song("1003"))).getMessage());
    }

    @Test
    public void requestsForOneAssetShareOneRequest() throws Exception {
        mp4(new File(downloads, "1004-3-LWHQ"));
        MediaItem2 item = song("1004");
        // Both calls run in one message, so the second finds the first still pending and both
        // callbacks receive the same info object.
        handler.post(() -> {
            manager.requestAsset(item, callback, false);
            manager.requestAsset(item, callback, false);
        });
        assertSame(result(), result());

        // Kind 4 is not supported; the failure is queued before "returned", so it is delivered
        // during the requestAsset call itself.
        MediaItem other = override(MediaItem.class, song("1005"), "getKind", 4);
        handler.post(() -> {
            manager.requestAsset(other, callback, false);
            results.add("returned");
        });
        assertEquals("Unsupported asset endpoint type", ((IOException) result()).getMessage());
        assertEquals("returned", result());
    }

    @Test
    public void ageRestrictedItemPastVerificationReports3770() throws Exception {
        // A verify-by time one minute ago, given through the getQuotaBytes override, makes the
        // verification overdue.
        long verifyBy = System.currentTimeMillis() - 60000;
        manager = newManager(override(PlaybackEnvironment.class, env, "getQuotaBytes", verifyBy), new LicenseManager(env, errors));
        mp4(new File(downloads, "1006-3-LWHQ"));
        MediaItem2 item = song("1006");
        item.contentRating = 500;

        assertTrue(request(item) instanceof MediaPlaybackException);
        // The listener receives exactly the code 3770 and the item id.
        assertEquals(Arrays.asList(3770, "1006"), reported);
    }

    @Test
    public void cancelledFetchFailsAndFreesTheAsset() throws Exception {
        portal = startPortal(null);
        // An AssetSource that refuses the lease and cancels every fetch.
        manager = newManager(env, new AssetSource() {
            @Override
            public boolean checkLease(boolean required) {
                return false;
            }

            @Override
            public MediaAssetInfo fetchAsset(long assetId, String[] flavors, boolean leaseRequired) {
                throw new OperationCanceledException();
            }

            @Override
            public String getName() {
                return "cancelling";
            }
        });
        assertTrue(request(song("1007")) instanceof MediaNotFoundException);
        // The second request also fails rather than hanging, showing the cancelled first request
        // was freed.
        assertTrue(request(song("1007")) instanceof MediaNotFoundException);

        // a listener that retries from its failure callback gets a new request
        handler.post(() -> manager.requestAsset(song("1007"), new RequestCallback() {
            @Override
            public void onFailure(MediaItem item, IOException exception) {
                manager.requestAsset(item, callback, false);
            }

            @Override
            public void onSuccess(MediaItem item, MediaAssetInfo info) {
            }
        }, false));
        assertTrue(result() instanceof MediaNotFoundException);
    }
}
