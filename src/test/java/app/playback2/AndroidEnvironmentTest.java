/*
 * Checks what the Android-backed PlaybackEnvironment from EnvironmentFactory reports under
 * Robolectric: which quality labels the configured screen allows, which items pass the size caps
 * and the restricted-content preference, whether the active connection counts as available, and
 * whether network callbacks reach registered listeners. The fields are rebuilt for every test
 * instance, so each test starts from default preferences. Preferences are changed on the same
 * SharedPreferences file the environment reads. Connectivity is changed through Fixtures.connect
 * and the ConnectivityManager shadow.
 */
package app.playback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Fixtures.connect;
import static testutil.Fixtures.item;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;

import app.settings.SettingsProvider;

@RunWith(RobolectricTestRunner.class)
public class AndroidEnvironmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built from the same application whose preferences and connectivity the tests change, so
     * later calls see those changes.
     */
    private final PlaybackEnvironment env = EnvironmentFactory.createEnvironment(app);
    private final SharedPreferences settings
            = app.getSharedPreferences(SettingsProvider.PREFERENCES, Context.MODE_PRIVATE);
    private final ConnectivityManager connectivity
            = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    public void qualityFollowsTheScreenAndWifiCounts() {
        // The qualifier gives a 720dp-wide, 1280dp-tall screen: two labels pass and 1080p does
        // not.
        assertTrue(env.isQualityAvailable("720p") && env.isQualityAvailable("sdmv"));
        assertFalse(env.isQualityAvailable("1080p"));
        connect(app, ConnectivityManager.TYPE_WIFI);
        // Wi-Fi counts as available with no preference set.
        assertTrue(env.isNetworkAvailable());
        assertEquals(ConnectivityManager.TYPE_WIFI, env.getNetworkType());
    }

    /**
     * Width 1280dp but height only 600dp: hdmv is refused, so a wide screen alone is not enough.
     */
    @Test
    @Config(qualifiers = "w1280dp-h600dp")
    public void highQualityNeedsA720pScreen() {
        assertFalse(env.isQualityAvailable("hdmv"));
    }

    @Test
    public void itemsAreCheckedAgainstRatingCapsAndExplicitSetting() {
        // Under default preferences both items pass.
        assertTrue(env.isItemAllowed(item(3, 500)) && env.isItemAllowed(item(1, 500)));
        // commit() writes synchronously, so the next checks see a cap of 100 and restricted items
        // switched off.
        settings.edit().putInt(SettingsProvider.KEY_MAX_SIZE_FOR_TYPE4, 100)
                .putBoolean(SettingsProvider.KEY_RESTRICTED_ALLOWED, false).commit();
        // A cap of 100 refuses 500 and allows exactly 100, so the cap is inclusive.
        assertFalse(env.isItemAllowed(item(4, 500)));
        assertTrue(env.isItemAllowed(item(4, 100)));
        // With restricted items off, item(1, …) is refused at 500 but allowed at 100.
        assertFalse(env.isItemAllowed(item(1, 500)));
        assertTrue(env.isItemAllowed(item(1, 100)));
    }

    @Test
    public void cellularCountsOnlyWhenCellularStreamingIsOn() {
        connect(app, ConnectivityManager.TYPE_MOBILE);
        assertTrue(env.isNetworkAvailable());
        settings.edit().putBoolean(SettingsProvider.KEY_CELLULAR_STREAMING_ALLOWED, false).commit();
        // The same mobile connection stops counting once the preference is false.
        assertFalse(env.isNetworkAvailable());
        // The reported type does not depend on the preference, only availability does.
        assertEquals(ConnectivityManager.TYPE_MOBILE, env.getNetworkType());
    }

    @Test
    public void networkChangesReachEnvironmentListeners() {
        List<String> heard = new ArrayList<>();
        env.addListener(new PlaybackEnvironment.EnvironmentListener() {
            @Override
            public void onNetworkAvailable() {
                heard.add("started");
            }

            @Override
            public void onNetworkLost() {
                heard.add("stopped");
            }
        });
        // Invokes each NetworkCallback the environment registered. With one callback the listener
        // hears "started" then "stopped"; a second registered callback would double the list and
        // fail the assertion.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        assertEquals(List.of("started", "stopped"), heard);
    }
}
