/*
 * Everything the player side asks of its host: identity strings, database and directory locations,
 * network and reachability checks, content and quality policy, and listener registration for
 * network changes. BaseEnvironment implements the generic parts and AndroidEnvironment the
 * device-specific ones.
 */
package app.playback2;

import android.content.Context;

import java.io.File;

import app.media.MediaItem;

public interface PlaybackEnvironment {

    boolean isBufferNextEnabled();
    boolean isItemAllowed(MediaItem mediaItem);
    boolean isUrlReachable(String url);
    /**
     * In BaseEnvironment the directory getters may return null when a folder can't be created, and
     * AndroidEnvironment's getOfflineDir always returns null.
     */
    File getFoothillDir();
    void addListener(EnvironmentListener environmentListener);
    File getOfflineDir();
    void removeListener(EnvironmentListener environmentListener);
    long getCacheSize();
    void setSessionId(String sessionId);
    boolean isPrefetchEnabled();
    boolean isQualityAvailable(String quality);
    Context getContext();
    File getQueueDir();
    File getPlayerCacheDir();
    boolean isNetworkAvailable();
    String getLocaleTag();
    boolean isCellularConnected();
    int getNetworkType();
    boolean isInternetReachable();
    String getSessionToken();
    String getDeviceId();
    String getHardwareId();
    String getSessionId();
    boolean isDeviceBusy();
    String getQueueDatabaseName();
    String getUserAgent();
    long getQuotaBytes();
    String getStorefrontId();
    String getEventsDatabaseName();

    /**
     * Called from BaseEnvironment.onNetworkAvailable and onNetworkLost.
     */
    interface EnvironmentListener {
        void onNetworkAvailable();
        void onNetworkLost();
    }
}
