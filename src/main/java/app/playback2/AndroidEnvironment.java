/*
 * Concrete environment that fills in the values BaseEnvironment leaves open with fixed answers:
 * database names, a storefront string, a cache root under the app cache directory, buffer-next off
 * and prefetch on. The user-agent is built once in the constructor from Build fields. Device and
 * hardware ids are read from the DeviceInfo instance on each call, and the session id stays null
 * until setSessionId stores one.
 */
package app.playback2;

import android.content.Context;
import android.os.Build;

import java.io.File;

import app.settings.DeviceInfo;

public final class AndroidEnvironment extends BaseEnvironment {

    public final String userAgent;
    public final DeviceInfo deviceInfo;
    public String sessionId;

    @Override
    public boolean isBufferNextEnabled() {
        // With this environment, BufferedLoadControl.d returns false at its first check, so it
        // never asks to buffer the next period.
        return false;
    }

    @Override
    public File getOfflineDir() {
        return null;
    }

    @Override
    public String getQueueDatabaseName() {
        return "com.apple.android.music.playback_queue.sqlitedb";
    }

    @Override
    public boolean isPrefetchEnabled() {
        return true;
    }

    @Override
    public String getDeviceId() {
        return deviceInfo.getDeviceId();
    }

    @Override
    public String getHardwareId() {
        return deviceInfo.getHardwareId();
    }

    @Override
    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    public String getUserAgent() {
        return this.userAgent;
    }

    @Override
    public String getEventsDatabaseName() {
        return "com.apple.android.music.events.db";
    }

    @Override
    public String getStorefrontId() {
        return "143441-1,31 t:music31";
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public File getCacheRoot() {
        return new File(this.context.getCacheDir(), "com.apple.android.music");
    }

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The manufacturer is prefixed only when the model doesn't already start with it, and the
        // check is case-sensitive; spaces and hyphens are then removed, so "Acme" with "X 1-2"
        // gives "AcmeX12".
        if(!model.startsWith(manufacturer)) {
            model = manufacturer + model;
        }

        return model.replace(" ", "").replace("-", "");
    }

    public static String buildUserAgent() {
        String version = Build.VERSION.RELEASE;
        String model = getDeviceModel();
        String buildTag = Build.VERSION.INCREMENTAL;
        return "Music/3.3 Android/" + version + " model/" + model + " build/" + buildTag;
    }

    public AndroidEnvironment(Context context) {
        super(context);
        this.userAgent = buildUserAgent();
        this.deviceInfo = DeviceInfo.getInstance(context);
    }
}
