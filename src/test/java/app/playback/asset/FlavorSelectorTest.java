/*
 * Checks which flavor lists FlavorSelector gives by item type, network, screen size and measured
 * bandwidth, and how BandwidthEstimator derives its estimate from transfers and drops it when
 * connectivity changes. transfer records one transfer by calling the estimator around an advance
 * of Robolectric's system clock, so its duration is exact.
 */
package app.playback.asset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.media.MediaItem2;
import app.playback2.EnvironmentFactory;
import app.playback2.PlaybackEnvironment;
import testutil.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class FlavorSelectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BandwidthEstimator estimator = new BandwidthEstimator(app);

    /**
     * One transfer of the given bytes over the given seconds, as a data source reports it.
     */
    private static void transfer(BandwidthEstimator estimator, int bytes, int seconds) {
        n5.c_2 source = new n5.c_2() {
        };
        estimator.a(source, new n5.e_2());
        estimator.b(source, bytes);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        estimator.a(source);
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    public void flavorListsFollowNetworkQualityAndBandwidth() {
        PlaybackEnvironment env = EnvironmentFactory.createEnvironment(app);
        FlavorSelector selector = new FlavorSelector(env, estimator);
        // Items of type 1 and 3, used here as song and video; type 7 below gets no list.
        MediaItem2 song = Fixtures.item(1, 100);
        MediaItem2 video = Fixtures.item(3, 100);

        // -1 connects to no network, which still yields the full song list; mobile drops LWHQ and
        // caps video at 480p.
        Fixtures.connect(app, -1);
        assertArrayEquals(new String[]{"LWHQ", "LW", "SLW"}, selector.getFlavorsFor(song));
        Fixtures.connect(app, ConnectivityManager.TYPE_MOBILE);
        assertArrayEquals(new String[]{"LW", "SLW"}, selector.getFlavorsFor(song));
        assertArrayEquals(new String[]{"480p", "sdmv"}, selector.getFlavorsFor(video));
        Fixtures.connect(app, ConnectivityManager.TYPE_WIFI);
        assertArrayEquals(new String[]{"LWHQ", "LW", "SLW"}, selector.getFlavorsFor(song));
        assertArrayEquals(new String[]{"720p", "hdmv", "480p", "sdmv"}, selector.getFlavorsFor(video));
        assertNull(selector.getFlavorsFor(Fixtures.item(7, 100)));
        // A 320 by 470 dp screen drops the 720p flavors even on Wi-Fi; the qualifiers are set back
        // for the checks below.
        RuntimeEnvironment.setQualifiers("w320dp-h470dp");
        assertArrayEquals(new String[]{"480p", "sdmv"}, selector.getFlavorsFor(video));
        RuntimeEnvironment.setQualifiers("w720dp-h1280dp");

        // 2000000 bytes in 4 s is 4000 kbit/s, which limits video to 480p.
        transfer(estimator, 2000000, 4);
        assertArrayEquals(new String[]{"480p", "sdmv"}, selector.getFlavorsFor(video));
        BandwidthEstimator slow = new BandwidthEstimator(app);
        // 100000 bytes in 4 s is 200 kbit/s, so a song loses LWHQ even on Wi-Fi.
        transfer(slow, 100000, 4);
        assertArrayEquals(new String[]{"LW", "SLW"}, new FlavorSelector(env, slow).getFlavorsFor(song));
    }

    @Test
    public void estimateComesFromTransfersAndResetsOnConnectivityChange() {
        assertEquals(-1L, estimator.estimateBitrate());
        transfer(estimator, 2500000, 4);
        // 2500000 bytes over 4 s: 20000000 bits / 4 s = 5000 kbit/s.
        assertEquals(5000L, estimator.estimateBitrate());
        transfer(estimator, 500000, 4);
        // the newest 1000 kbit/s as is, the older 5000 blended into 4000
        assertEquals(2500L, estimator.estimateBitrate());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast, after which no estimate remains (-1).
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1L, estimator.estimateBitrate());
    }
}
