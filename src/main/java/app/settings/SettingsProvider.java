package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The user's playback settings, read from the SharedPreferences file PREFERENCES that the host app
 * writes under the KEY_ names, and the network watch: listeners hear onNetworkAvailable when a default
 * network comes up and onNetworkLost when it is lost. One instance per application context.
 */
public final class SettingsProvider {
    public static final String PREFERENCES = "playback_settings";
    public static final String KEY_CACHE_SIZE = "cacheSize";
    /** Use the Wi-Fi flavor lists on other networks too. */
    public static final String KEY_DEVICE_BUSY = "deviceBusy";
    public static final String KEY_CELLULAR_STATE = "cellularState";
    public static final String KEY_CELLULAR_STREAMING_ALLOWED = "cellularStreamingAllowed";
    /** Highest content rating allowed for items of type 3 and of type 4. */
    public static final String KEY_MAX_SIZE_FOR_TYPE3 = "maxSizeForType3";
    public static final String KEY_MAX_SIZE_FOR_TYPE4 = "maxSizeForType4";
    /** Explicit items allowed. */
    public static final String KEY_RESTRICTED_ALLOWED = "restrictedAllowed";
    public static final String KEY_PRIVATE_ENABLED = "privateEnabled";

    private static SettingsProvider instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final Set<ProviderListener> listeners = new CopyOnWriteArraySet<>();

    public static synchronized SettingsProvider getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new SettingsProvider(app);
        }
        return instance;
    }

    private SettingsProvider(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        ConnectivityManager connectivity
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                for (ProviderListener listener : listeners) {
                    listener.onNetworkAvailable();
                }
            }

            @Override
            public void onLost(Network network) {
                for (ProviderListener listener : listeners) {
                    listener.onNetworkLost();
                }
            }
        });
    }

    public void addListener(ProviderListener listener) {
        this.listeners.add(listener);
    }

    public long getCacheSize() {
        return this.preferences.getLong(KEY_CACHE_SIZE, 0);
    }

    public boolean isDeviceBusy() {
        return this.preferences.getBoolean(KEY_DEVICE_BUSY, false);
    }

    public int getCellularState() {
        return this.preferences.getInt(KEY_CELLULAR_STATE, 0);
    }

    public boolean isCellularStreamingAllowed() {
        return this.preferences.getBoolean(KEY_CELLULAR_STREAMING_ALLOWED, true);
    }

    public int getMaxContentRatingForType3() {
        return this.preferences.getInt(KEY_MAX_SIZE_FOR_TYPE3, Integer.MAX_VALUE);
    }

    public int getMaxContentRatingForType4() {
        return this.preferences.getInt(KEY_MAX_SIZE_FOR_TYPE4, Integer.MAX_VALUE);
    }

    public boolean isRestrictedAllowed() {
        return this.preferences.getBoolean(KEY_RESTRICTED_ALLOWED, true);
    }

    public boolean isPrivateEnabled() {
        return this.preferences.getBoolean(KEY_PRIVATE_ENABLED, false);
    }

    /**
     * Told when the device's default network comes up or goes away.
     */
    public interface ProviderListener {
        void onNetworkAvailable();

        void onNetworkLost();
    }
}
