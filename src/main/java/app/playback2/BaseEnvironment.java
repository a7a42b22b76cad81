/*
 * Shared environment behaviour built on the application context, the connectivity and window
 * services and the SettingsProvider singleton. The constructor registers the object as a settings
 * listener, and its onNetworkAvailable and onNetworkLost callbacks are passed on to every
 * registered EnvironmentListener. Policy queries combine settings with live state: network use
 * checks the active connection and the cellular setting, quality checks the display size, and item
 * checks compare content ratings with per-type caps. Directory getters create folders on first use
 * under the app cache directory or under the subclass's getCacheRoot.
 */
package app.playback2;

import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.media.MediaItem;
import app.settings.SettingsProvider;

public abstract class BaseEnvironment implements PlaybackEnvironment, SettingsProvider.ProviderListener {

    /**
     * Copy-on-write set: a listener is held at most once, and adding or removing one during a
     * dispatch loop neither throws nor changes that loop, which runs over a snapshot.
     */
    public final Set listeners;
    public final Context context;
    /**
     * Reused by each isQualityAvailable call, which overwrites it with the current display size.
     */
    public final Rect screenBounds;
    public final ConnectivityManager connectivityManager;
    public final WindowManager windowManager;
    public final SettingsProvider settingsProvider;

    @Override
    public void addListener(EnvironmentListener environmentListener) {
        this.listeners.add(environmentListener);
    }

    @Override
    public void removeListener(EnvironmentListener environmentListener) {
        this.listeners.remove(environmentListener);
    }

    @Override
    public void onNetworkAvailable() {
        for(Object object : this.listeners) {
            ((EnvironmentListener) object).onNetworkAvailable();
        }
    }

    @Override
    public void onNetworkLost() {
        for(Object object : this.listeners) {
            ((EnvironmentListener) object).onNetworkLost();
        }
    }

    @Override
    public long getQuotaBytes() {
        return -1;
    }

    @Override
    public long getCacheSize() {
        return this.settingsProvider.getCacheSize();
    }

    @Override
    public boolean isDeviceBusy() {
        return this.settingsProvider.isDeviceBusy();
    }

    @Override
    public boolean isCellularConnected() {
        // Any non-zero cellular state counts as connected.
        return this.settingsProvider.getCellularState() != 0;
    }

    @Override
    public boolean isQualityAvailable(String quality) {
        // 480p and sdmv are always available; 720p and hdmv need a display of at least 1280 by 720
        // in either orientation; any other value, null included, is refused.
        if(!"480p".equals(quality) && !"sdmv".equals(quality)) {
            if(!"720p".equals(quality) && !"hdmv".equals(quality)) {
                return false;
            }

            Display display = windowManager.getDefaultDisplay();
            display.getRectSize(this.screenBounds);

            int width = this.screenBounds.width();
            int height = this.screenBounds.height();
            // The longer side must reach 1280 and the shorter 720: 1920x1080 passes, 800x1280
            // passes through the second test, and a 1000x1000 square fails because equal sides
            // take the portrait test.
            if(width > height) {
                return width >= 1280 && height >= 720;
            }

            return height >= 1280 && width >= 720;
        }

        return true;
    }

    @Override
    public boolean isInternetReachable() {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            // Reachable means the single ping exited with status 0; a failed exec or an
            // interrupted wait ends in the catch and gives false.
            process = runtime.exec("/system/bin/ping -c 1 captive.apple.com");
            return process.waitFor() == 0;
        } catch (Exception e) {
            e.toString();
            return false;
        } finally {
            // Closes the ping's streams, and ends it when the wait was interrupted.
            if (process != null) {
                process.destroy();
            }
        }
    }

    @Override
    public boolean isUrlReachable(String url) {
        HttpURLConnection connection = null;
        try {
            URL address = new URL(url);
            // A URL whose connection isn't an HttpURLConnection makes this cast throw
            // ClassCastException, which the IOException handler doesn't catch; a malformed URL is
            // an IOException and gives false.
            connection = (HttpURLConnection) address.openConnection();
            // A redirect therefore yields its 3xx code and false, and an error status makes
            // getInputStream throw, which is also reported as false.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            connection.setUseCaches(false);
            connection.getInputStream();
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            e.toString();
            return false;
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public boolean isNetworkAvailable() {
        NetworkInfo info = this.connectivityManager.getActiveNetworkInfo();
        // Usable only with a connected active network; non-mobile networks always qualify, and
        // mobile ones only when the settings allow cellular streaming.
        if(info == null || !info.isConnected()) {
            return false;
        }

        if(info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }

        return this.settingsProvider.isCellularStreamingAllowed();
    }

    @Override
    public int getNetworkType() {
        NetworkInfo info = this.connectivityManager.getActiveNetworkInfo();
        // Unlike isNetworkAvailable, a network that is still connecting counts, and the cellular
        // setting is ignored; -1 means there is no such network.
        if(info == null || !info.isConnectedOrConnecting()) {
            return -1;
        }

        return info.getType();
    }

    @Override
    public boolean isItemAllowed(MediaItem mediaItem) {
        int contentRating = mediaItem.getContentRatingValue();
        int itemType = mediaItem.getType();
        switch(itemType) {
            case 3:
                // Rating caps are inclusive, and for types 3 and 4 the restricted flag is not
                // consulted.
                return contentRating <= this.settingsProvider.getMaxContentRatingForType3();
            case 4:
                return contentRating <= this.settingsProvider.getMaxContentRatingForType4();
            default:
                // other types pass unless restricted
                if(!mediaItem.isExplicit()) {
                    return true;
                }

                return this.settingsProvider.isRestrictedAllowed();
        }
    }

    @Override
    public String getLocaleTag() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Gives "en-US" for English in the United States and just "fr" when the locale has no
        // country.
        if(country.isEmpty()) {
            return language;
        }

        return language + "-" + country;
    }

    @Override
    public String getSessionToken() {
        return null;
    }

    @Override
    public File getPlayerCacheDir() {
        File dir = new File(this.context.getCacheDir(), "player");
        boolean available = dir.exists();
        // Returns an existing path as it is, a newly made directory, or null when mkdirs fails, so
        // callers must handle null.
        if(!available) {
            if(dir.mkdirs()) {
                return dir;
            }

            dir = null;
        }

        return dir;
    }

    @Override
    public File getQueueDir() {
        // mkdirs also creates the cache root when it is missing; the null rule of
        // getPlayerCacheDir applies here and in getFoothillDir.
        File dir = new File(this.getCacheRoot(), "playback_queue");
        boolean available = dir.exists();
        if(!available) {
            if(dir.mkdirs()) {
                return dir;
            }

            dir = null;
        }

        return dir;
    }

    @Override
    public File getFoothillDir() {
        File dir = new File(this.getCacheRoot(), "foothill");
        boolean available = dir.exists();
        if(!available) {
            if(dir.mkdirs()) {
                return dir;
            }

            dir = null;
        }

        return dir;
    }

    public abstract File getCacheRoot();

    public BaseEnvironment(Context context) {
        this.context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.screenBounds = new Rect();
        this.listeners = new CopyOnWriteArraySet();
        this.settingsProvider = SettingsProvider.getInstance(this.context);
        // Registration happens inside the constructor, so the provider holds this object before
        // any subclass constructor body has run.
        this.settingsProvider.addListener(this);
    }

}
