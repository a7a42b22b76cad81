/*
 * Makes a random id on first request, stores it under "deviceId" in the private "device_info"
 * preferences, and reads ANDROID_ID; getInstance replaces its single instance when given another
 * application context.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Ids of this device: a random id made once and kept in SharedPreferences, and the system's
 * ANDROID_ID. One instance per application context.
 */
public final class DeviceInfo {
    private static DeviceInfo instance;

    private final Context context;
    private final SharedPreferences preferences;

    public static synchronized DeviceInfo getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DeviceInfo(app);
        }
        return instance;
    }

    private DeviceInfo(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two first calls cannot each create and store a different id. apply
     * writes to disk asynchronously, but the in-memory preferences return the new id at once.
     */
    public synchronized String getDeviceId() {
        String id = this.preferences.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            this.preferences.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    public String getHardwareId() {
        return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
