/*
 * Chooses which quality flavors to request for a media item. getFlavorsFor() picks audio or video
 * by item type, and the network type and isDeviceBusy() pick between the longer Wi-Fi list and the
 * shorter mobile list. The chosen list is narrowed by comparing the BandwidthEstimator estimate
 * with bitrateLimits, with a fixed fallback when nothing survives. Each list runs from the highest
 * bitrate limit down, which the request classes rely on when they take the first or last entry.
 */
package app.playback.asset;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.ArrayMap;

import app.media.MediaItem;
import app.playback2.PlaybackEnvironment;

import java.util.ArrayList;
import java.util.Map;

public final class FlavorSelector {
    public static final String[] wifiAudioFlavors = new String[]{"LWHQ", "LW", "SLW"};
    public static final String[] mobileAudioFlavors = new String[]{"LW", "SLW"};
    public static final String[] wifiVideoFlavors = new String[]{"720p", "hdmv", "480p", "sdmv"};
    public static final String[] mobileVideoFlavors = new String[]{"480p", "sdmv"};
    /**
     * Bitrate ceiling for each flavor in kbit/s, the same unit as
     * BandwidthEstimator.estimateBitrate().
     */
    public static final Map bitrateLimits = new ArrayMap(4);
    public final BandwidthEstimator bandwidthEstimator;
    public final ConnectivityManager connectivityManager;
    public final PlaybackEnvironment config;

    static {
        Integer limit;
        bitrateLimits.put("HQ", limit = Integer.valueOf(320));
        bitrateLimits.put("LWHQ", limit);
        bitrateLimits.put("LW", 128);
        bitrateLimits.put("SLW", 64);
        bitrateLimits.put("720p", limit = Integer.valueOf(5000));
        bitrateLimits.put("hdmv", limit);
        bitrateLimits.put("480p", limit = Integer.valueOf(3000));
        bitrateLimits.put("sdmv", limit);
    }

    public FlavorSelector(PlaybackEnvironment playbackEnvironment, BandwidthEstimator bandwidthEstimator) {
        this.config = playbackEnvironment;
        this.bandwidthEstimator = bandwidthEstimator;
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
        this.connectivityManager = (ConnectivityManager)playbackEnvironment.getContext().getSystemService("connectivity");
    }

    public final String[] getAudioFlavors() {
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            // Without an active, connected network the full Wi-Fi list is returned unfiltered.
            if (!networkInfo.isConnectedOrConnecting()) {
                return wifiAudioFlavors;
            }
            // Networks other than Wi-Fi get the shorter list unless isDeviceBusy() is true.
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                if (this.config.isDeviceBusy()) {
                    return this.filterByBandwidth(wifiAudioFlavors);
                }
                return this.filterByBandwidth(mobileAudioFlavors);
            }
            return this.filterByBandwidth(wifiAudioFlavors);
        }
        return wifiAudioFlavors;
    }

    public final String[] getVideoFlavors() {
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (!networkInfo.isConnectedOrConnecting()) {
                return wifiVideoFlavors;
            }
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                if (this.config.isDeviceBusy()) {
                    return this.filterSupported(wifiVideoFlavors);
                }
                return this.filterSupported(mobileVideoFlavors);
            }
            return this.filterSupported(wifiVideoFlavors);
        }
        return wifiVideoFlavors;
    }

    /**
     * Types 2, 3, 4 and 6 get video flavors and types 1 and 5 audio flavors. Any other type
     * returns null, which the request classes turn into a "No asset flavors specified" failure.
     */
    public String[] getFlavorsFor(MediaItem mediaItem) {
        switch (mediaItem.getType()) {
            default: {
                return null;
            }
            case 2: 
            case 3: 
            case 4: 
            case 6: {
                return this.getVideoFlavors();
            }
            case 1: 
            case 5: 
        }
        return this.getAudioFlavors();
    }

    /**
     * Keeps flavors whose limit is at most the estimate, or that have no limit. With an estimate
     * of 200, LWHQ (320) is dropped and LW (128) and SLW (64) remain. With an estimate of 50 none
     * pass, so "SLW" alone is returned. Without an estimate, the input array itself is returned.
     */
    public final String[] filterByBandwidth(String[] flavors) {
        long bitrate = this.bandwidthEstimator.estimateBitrate();
        if (bitrate == -1L) {
            return flavors;
        }
        ArrayList arrayList = new ArrayList(flavors.length);
        int index;
        int count = flavors.length;
        for (index = 0; index < count; ++index) {
            String flavor = flavors[index];
            Integer limit = (Integer)bitrateLimits.get(flavor);
            if (limit == null || (long)limit <= bitrate) {
                arrayList.add(flavor);
            }
        }
        if (arrayList.isEmpty()) {
            arrayList.add("SLW");
        }
        return (String[])arrayList.toArray(new String[arrayList.size()]);
    }

    /**
     * Unlike filterByBandwidth, this also drops flavors that isQualityAvailable() rejects, and it
     * applies the limit only when there is an estimate. With an estimate of 4000, 720p and hdmv
     * (5000) drop out and 480p and sdmv stay if available. If none remain, "480p" and "sdmv" are
     * returned regardless of availability.
     */
    public final String[] filterSupported(String[] flavors) {
        long bitrate = this.bandwidthEstimator.estimateBitrate();
        ArrayList arrayList = new ArrayList(flavors.length);
        int index;
        int count = flavors.length;
        for (index = 0; index < count; ++index) {
            String flavor = flavors[index];
            Integer limit = (Integer)bitrateLimits.get(flavor);
            if (!this.config.isQualityAvailable(flavor) || bitrate != -1L && limit != null && (long)limit > bitrate) continue;
            arrayList.add(flavor);
        }
        if (arrayList.isEmpty()) {
            arrayList.add("480p");
            arrayList.add("sdmv");
        }
        return (String[])arrayList.toArray(new String[arrayList.size()]);
    }
}
