/*
 * Immutable holder of seven values fixed in the constructor and read directly through public final
 * fields; it has no behaviour of its own.
 */
package config;

import android.net.Uri;

import app.playback2.PlaybackEnvironment;

/**
 * The settings StreamingPeriod hands to the stream source it builds for one asset.
 */
public final class StreamingConfig {
    public final String userAgent;
    public final PlaybackEnvironment environment;
    public final n5.l_2 transferListener;
    public final String localPath;
    public final Uri licenseUri;
    public final Uri certificateUri;
    public final boolean isOffline;

    /**
     * Each argument is stored as given, with no null or range checks, so readers of the fields get
     * whatever the caller passed.
     */
    public StreamingConfig(String userAgent, PlaybackEnvironment environment, n5.l_2 transferListener,
                           String localPath, Uri licenseUri, Uri certificateUri, boolean isOffline) {
        this.userAgent = userAgent;
        this.environment = environment;
        this.transferListener = transferListener;
        this.localPath = localPath;
        this.licenseUri = licenseUri;
        this.certificateUri = certificateUri;
        this.isOffline = isOffline;
    }
}
