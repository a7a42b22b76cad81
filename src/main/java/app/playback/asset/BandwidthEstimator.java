/*
 * Estimates download bandwidth from recent transfers. The three overridden l_2 methods forward to
 * startSample, addBytes and endSample. Those track one TransferSample per source object in
 * samples, while the last ten samples stay in recentSamples for estimateBitrate(). A connectivity
 * broadcast clears the recent samples, so estimates restart on a new network.
 */
package app.playback.asset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.ArrayMap;

import n5.c_2;
import n5.e_2;
import n5.l_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class BandwidthEstimator
        extends BroadcastReceiver
        implements l_2 {
    public final Context context;
    public final List recentSamples;
    public final Map samples;

    public BandwidthEstimator(Context context) {
        this.context = context.getApplicationContext();
        // Holds only transfers still in progress: endSample removes the entry, while the sample
        // itself stays in recentSamples.
        this.samples = Collections.synchronizedMap(new ArrayMap());
        this.recentSamples = Collections.synchronizedList(new ArrayList(10));
        // Registered on the application context, so unregister() must be called to release the
        // receiver.
        this.context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public void a(Object source) {
        this.endSample((c_2)source);
    }

    @Override
    public void a(Object source, e_2 dataSpec) {
        this.startSample((c_2)source, dataSpec);
    }

    @Override
    public void b(Object source, int bytes) {
        this.addBytes((c_2)source, bytes);
    }

    public void addBytes(c_2 source, int bytes) {
        TransferSample transferSample = (TransferSample)this.samples.get(source);
        if (transferSample != null) {
            transferSample.bytesTransferred += (long)bytes;
        }
    }

    // Average over the recent samples after exponential smoothing, in kbit/s; -1 without samples
    public long estimateBitrate() {
        synchronized (this.recentSamples) {
            int size = this.recentSamples.size();
            if (size != 0) {
                if (size == 1) {
                    return ((TransferSample)this.recentSamples.get(0)).getBitrate();
                }
                // Samples are appended newest last. With bitrates 100, 200, 400 (oldest first),
                // total and smoothed start at 400. Smoothed then becomes 250 (total 650), then 137
                // (total 787), and 787 / 3 gives 262.
                long total = ((TransferSample)this.recentSamples.get(size - 1)).getBitrate();
                long smoothed = total;
                for (int index = size - 2; index >= 0; --index) {
                    smoothed = (long)(((TransferSample)this.recentSamples.get(index)).getBitrate() * 0.75f + smoothed * 0.25f);
                    total += smoothed;
                }
                return total / size;
            }
        }
        return -1L;
    }

    public void endSample(c_2 source) {
        TransferSample transferSample = (TransferSample)this.samples.remove(source);
        if (transferSample != null) {
            transferSample.endTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            // estimateBitrate() returns -1 until the next startSample, so FlavorSelector stops
            // filtering by bandwidth until then.
            this.recentSamples.clear();
        }
    }

    public void startSample(c_2 source, e_2 dataSpec) {
        TransferSample transferSample = new TransferSample();
        this.samples.put(source, transferSample);
        // Drops the oldest samples so that at most ten are kept.
        while (this.recentSamples.size() >= 10) {
            this.recentSamples.remove(0);
        }
        this.recentSamples.add(transferSample);
    }

    public void unregister() {
        this.context.unregisterReceiver(this);
    }

    public static class TransferSample {
        public long endTime;
        public long bytesTransferred;
        public final long startTime = SystemClock.elapsedRealtime();

        public long getBitrate() {
            // A sample still running (endTime 0) is measured up to now. Only whole seconds count,
            // so under one second gives 0. For 250000 bytes over 2.5 s, seconds is 2 and the
            // result is 250000 * 8 / 1000 / 2 = 1000 kbit/s.
            long end = this.endTime == 0L ? SystemClock.elapsedRealtime() : this.endTime;
            long seconds = (end - this.startTime) / 1000L;
            if (seconds == 0L) {
                return 0;
            }
            return this.bytesTransferred * 8L / 1000L / seconds;
        }
    }

}
