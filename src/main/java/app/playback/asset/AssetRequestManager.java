/*
 * Deduplicates and schedules asset-info requests and runs a background lease check. requestAsset()
 * builds a key from the item's kind and store id. The first caller for a key gets a new
 * AssetRequest submitted to the request executor with this manager as its callback, while later
 * callers with the same key wait in pendingListeners. When the request reports back, onSuccess()
 * or onFailure() clears the key from both maps and passes the result to every waiting listener.
 * ensureLease() runs AvailabilityCheckTask on a separate executor and keeps its Future, starting a
 * new check only once the previous one has finished or been cancelled.
 */
package app.playback.asset;

import android.os.Looper;
import android.util.ArrayMap;

import app.cache.AssetResolver;
import app.media.MediaAssetInfo;
import app.media.MediaItem;
import app.playback2.PlaybackEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AssetRequestManager
        implements RequestCallback,
        ThreadFactory {
    public final AssetSource.AssetErrorListener errorListener;
    public final FlavorSelector flavorSelector;
    /**
     * Unbounded backing queue of the request executor.
     */
    public LinkedBlockingQueue requestQueue;
    public final AssetResolver assetStore;
    public final ExecutorService requestExecutor;
    public final ExecutorService leaseExecutor;
    public final PlaybackEnvironment config;
    /**
     * Both maps are keyed by buildKey() and guarded by synchronized(this): pendingRequests holds
     * the Future of the running request, and pendingListeners holds the callbacks waiting for it.
     */
    public Map pendingRequests;
    public Map pendingListeners;
    public final AssetSource assetSource;
    public Future leaseFuture;

    public AssetRequestManager(PlaybackEnvironment playbackEnvironment, AssetResolver assetResolver, FlavorSelector flavorSelector, AssetSource assetSource, AssetSource.AssetErrorListener assetErrorListener) {
        long keepAlive = 90000;
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        this.config = playbackEnvironment;
        this.assetStore = assetResolver;
        this.flavorSelector = flavorSelector;
        this.requestQueue = new LinkedBlockingQueue();
        int corePoolSize = 0;
        // With core size 0 and an unbounded queue, ThreadPoolExecutor starts one worker and queues
        // further tasks rather than adding a second thread, so requests run one after another;
        // idle workers exit after 90 s.
        this.requestExecutor = new ThreadPoolExecutor(corePoolSize, 2, keepAlive, timeUnit, this.requestQueue, this);
        this.leaseExecutor = new ThreadPoolExecutor(corePoolSize, 1, keepAlive, timeUnit, new LinkedBlockingQueue(), this);
        this.leaseFuture = null;
        this.assetSource = assetSource;
        this.errorListener = assetErrorListener;
        this.pendingRequests = new ArrayMap(6);
        this.pendingListeners = new ArrayMap(6);
    }

    /**
     * Kind 3 becomes an OfflineAssetRequest when prefetch is enabled, otherwise a
     * NetworkAssetRequest, which ignores leaseRequired. Kind 2 becomes a RedownloadAssetRequest
     * and kind 1 an AssetInfoLoader. Any other kind yields null, which requestAsset reports as an
     * unsupported endpoint.
     */
    public final AssetRequest createRequest(MediaItem mediaItem, Looper looper, RequestCallback requestCallback, boolean leaseRequired) {
        switch (mediaItem.getKind()) {
            default: {
                return null;
            }
            case 3: {
                if (this.config.isPrefetchEnabled()) {
                    return new OfflineAssetRequest(this, mediaItem, this.config, this.flavorSelector, this.assetSource, leaseRequired, this.assetStore, looper, requestCallback, this.errorListener);
                }
                return new NetworkAssetRequest(this, mediaItem, this.config, this.assetSource, this.flavorSelector, this.assetStore, looper, requestCallback, this.errorListener);
            }
            case 2: {
                return new RedownloadAssetRequest(this, mediaItem, this.config, this.assetSource, leaseRequired, this.flavorSelector, this.assetStore, looper, requestCallback, this.errorListener);
            }
            case 1: 
        }
        return new AssetInfoLoader(this, mediaItem, this.config, this.assetSource, leaseRequired, this.flavorSelector, this.assetStore, looper, requestCallback, this.errorListener);
    }

    /**
     * For example, kind 3 and store id "12345" give "3_12345"; items that differ only in other
     * fields share one request.
     */
    public static String buildKey(MediaItem mediaItem) {
        return mediaItem.getKind() + "_" + mediaItem.getStoreId();
    }

    /**
     * Returns at once if the previous check is still running, even when waitForResult is true.
     * When waiting, invokeAll blocks the calling thread until the task completes. A false result
     * or any exception is rethrown as an IOException with the same message.
     */
    public void ensureLease(boolean checkFlag, boolean waitForResult) throws IOException {
        Future future = this.leaseFuture;
        if (future != null && !future.isDone() && !this.leaseFuture.isCancelled()) {
            return;
        }
        AvailabilityCheckTask availabilityCheckTask = new AvailabilityCheckTask(this.config, this.assetSource, checkFlag);
        if (waitForResult) {
            try {
                Collection tasks = new ArrayList();
                tasks.add(availabilityCheckTask);
                this.leaseFuture = (Future)this.leaseExecutor.invokeAll(tasks).get(0);
                boolean acquired = (Boolean)this.leaseFuture.get();
                if (acquired) return;
                throw new Exception("requestLease() FAILED could not acquire the lease");
            }
            catch (Exception exception) {
                exception.printStackTrace();
                throw new IOException(exception.getMessage());
            }
        }
        this.leaseFuture = this.leaseExecutor.submit(availabilityCheckTask);
    }

    @Override
    public void onFailure(MediaItem mediaItem, IOException exception) {
        synchronized (this) {
            String key = AssetRequestManager.buildKey(mediaItem);
            List listeners = (List)this.pendingListeners.remove(key);
            // Removed before the listeners run, so one that asks for the asset again starts a new
            // request.
            this.pendingRequests.remove(key);
            if (listeners != null) {
                for (Object listener : listeners) {
                    ((RequestCallback)listener).onFailure(mediaItem, exception);
                }
            }
        }
    }

    @Override
    public void onSuccess(MediaItem mediaItem, MediaAssetInfo mediaAssetInfo) {
        synchronized (this) {
            String key = AssetRequestManager.buildKey(mediaItem);
            List listeners = (List)this.pendingListeners.remove(key);
            // Removed before the listeners run, so one that asks for the asset again starts a new
            // request.
            this.pendingRequests.remove(key);
            if (listeners != null) {
                for (Object listener : listeners) {
                    ((RequestCallback)listener).onSuccess(mediaItem, mediaAssetInfo);
                }
            }
        }
    }

    /**
     * The Handler inside the new request is bound to this thread's looper. Results for the key are
     * therefore delivered on the first caller's thread, including to callbacks added later from
     * other threads.
     */
    public void requestAsset(MediaItem mediaItem, RequestCallback requestCallback, boolean leaseRequired) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalArgumentException("requestAsset must be called from a thread with an associated looper");
        }
        synchronized (this) {
            String key = AssetRequestManager.buildKey(mediaItem);
            if (this.pendingRequests.containsKey(key)) {
                // a request for this asset is already running; just wait for its result
                ((List)this.pendingListeners.get(key)).add(requestCallback);
                return;
            }
            // The manager, not the caller, is passed as the callback so that every listener
            // waiting on the key is served from one result.
            AssetRequest assetRequest = this.createRequest(mediaItem, looper, this, leaseRequired);
            if (assetRequest == null) {
                // The failure is reported synchronously on the caller's thread, and nothing is
                // recorded under the key.
                requestCallback.onFailure(mediaItem, new IOException("Unsupported asset endpoint type"));
                return;
            }
            Future future = this.requestExecutor.submit(assetRequest);
            List listeners = new ArrayList(2);
            listeners.add(requestCallback);
            this.pendingRequests.put(key, future);
            this.pendingListeners.put(key, listeners);
        }
    }

    /**
     * Starts a background check without waiting, and prints any IOException instead of propagating
     * it.
     */
    public void requestLeaseQuietly(boolean checkFlag) {
        try {
            this.ensureLease(checkFlag, false);
            return;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            return;
        }
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Both executors use this factory, so every worker thread has the same name.
        return new Thread(runnable, "PlaybackAssetRequestManager:Executor");
    }
}
