/*
 * Loads asset info for one media item on a worker thread and reports the result on the looper it
 * was created with. The manager submits the request as a Runnable, and run() calls the subclass's
 * loadAsset(). run() then posts the outcome as a message to this same Handler, so handleMessage()
 * invokes the callback on that looper's thread. Subclasses pick where the info comes from and use
 * the shared checks here: age verification, lease acquisition and a captive-portal probe before
 * going to the network.
 */
package app.playback.asset;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.cache.AssetResolver;
import app.media.MediaAssetInfo;
import app.media.MediaItem;
import app.media.MediaParseException;
import app.media.MediaPlaybackException;
import app.playback2.PlaybackEnvironment;

import java.io.IOException;

public abstract class AssetRequest
        extends Handler
        implements Runnable {
    public final AssetSource.AssetErrorListener errorListener;
    public final FlavorSelector flavorSelector;
    public final AssetResolver assetStore;
    public final PlaybackEnvironment config;
    public final AssetRequestManager manager;
    public final boolean leaseRequired;
    public final RequestCallback listener;
    public final MediaItem request;
    public final AssetSource source;

    public AssetRequest(AssetRequestManager assetRequestManager, MediaItem mediaItem, PlaybackEnvironment playbackEnvironment, AssetSource assetSource, boolean leaseRequired, FlavorSelector flavorSelector, AssetResolver assetResolver, Looper looper, RequestCallback requestCallback, AssetSource.AssetErrorListener assetErrorListener) {
        // Binding the Handler to the caller's looper is what moves the result from the executor
        // thread back to the requesting thread.
        super(looper);
        this.manager = assetRequestManager;
        this.request = mediaItem;
        this.config = playbackEnvironment;
        this.source = assetSource;
        this.leaseRequired = leaseRequired;
        this.flavorSelector = flavorSelector;
        this.assetStore = assetResolver;
        this.listener = requestCallback;
        this.errorListener = assetErrorListener;
    }

    /**
     * Does nothing unless prefetch is enabled and this request needs a lease. With waitForLease
     * true, ensureLease blocks until the lease check finishes and throws IOException if it fails;
     * with false it only starts a check in the background.
     */
    public void acquireLease(boolean waitForLease) throws IOException {
        if (!this.config.isPrefetchEnabled()) {
            return;
        }
        if (this.leaseRequired) {
            Boolean.toString(waitForLease);
            this.manager.ensureLease(true, waitForLease);
        }
    }

    /**
     * The error listener gets code 3770 with the asset id as text before the exception is thrown.
     */
    public void checkAgeVerification(long assetId) throws MediaPlaybackException {
        if (this.isAgeVerificationPending()) {
            String assetIdText = Long.toString(assetId);
            this.errorListener.reportError(3770, assetIdText);
            throw new MediaPlaybackException("PLAYBACK_ERRORCODE_AGE_VERIFICATION_REQUIRED", 3770);
        }
    }

    /**
     * Throws only when the environment reports no internet and the probe URL also fails. The probe
     * URL is the system property "captive.portal.url", by default the fixed address below.
     */
    public void checkCaptivePortal() throws MediaParseException {
        if (this.config.isInternetReachable()) {
            return;
        }
        String url = System.getProperty("captive.portal.url", "https://www.apple.com");
        if (this.config.isUrlReachable(url)) {
            return;
        }
        throw new MediaParseException("Checking captive portal, Host is unreachable with current settings ");
    }

    public String[] getFlavors() {
        return this.flavorSelector.getFlavorsFor(this.request);
    }

    /**
     * True only for explicit items when getQuotaBytes() is non-negative and below the current
     * wall-clock time in milliseconds; a negative value turns the check off.
     */
    public boolean isAgeVerificationPending() {
        long quotaBytes = this.config.getQuotaBytes();
        return this.request.isExplicit() && 0L <= quotaBytes && quotaBytes < System.currentTimeMillis();
    }

    public abstract MediaAssetInfo loadAsset() throws IOException;

    @Override
    public void handleMessage(Message message) {
        // what 1 carries a MediaAssetInfo and what 2 an IOException, matching the codes posted by
        // run(); other codes are ignored.
        switch (message.what) {
            default: {
                break;
            }
            case 2: {
                IOException exception = (IOException)message.obj;
                this.listener.onFailure(this.request, exception);
                break;
            }
            case 1: {
                MediaAssetInfo mediaAssetInfo = (MediaAssetInfo)message.obj;
                this.listener.onSuccess(this.request, mediaAssetInfo);
            }
        }
    }

    /**
     * In this class it always returns false, so acquireLease() given its result only starts the
     * lease check without waiting.
     */
    public boolean shouldWaitForLease(boolean fromDownload, boolean fromStore) {
        return false;
    }

    @Override
    public void run() {
        // Only IOException is turned into a failure message.
        try {
            MediaAssetInfo mediaAssetInfo = this.loadAsset();
            Message message = this.obtainMessage(1, mediaAssetInfo);
            message.sendToTarget();
        }
        catch (IOException exception) {
            Message message = this.obtainMessage(2, exception);
            message.sendToTarget();
        }
    }
}
