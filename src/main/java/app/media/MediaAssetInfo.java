package app.media;

import android.net.Uri;

import app.util.UriValidator;

import player.Timeline;

import java.util.ArrayList;
import java.util.List;

/**
 * What an asset request resolves an item to: the asset's id, flavor and source tag, the URL to
 * play from, and what AssetFileReader reads from a downloaded file.
 */
public class MediaAssetInfo {
    /**
     * The status of an info that has a URL to play from. StreamingPeriod streams only these.
     */
    public static final int STATUS_PLAYABLE = 7;

    public final long assetId;
    public final String flavor;
    public final int tag;
    public final List<String> urls = new ArrayList<>();
    public int status;
    public long size = -1L;
    public String licenseUrl;
    public String certificateUrl;
    /**
     * From the file's movie header; Long.MIN_VALUE + 1 (unset) until a file is read.
     */
    public long durationUs = Timeline.TIME_UNSET;
    /**
     * The file's protection scheme info ("sinf" box), or null for an unprotected file.
     */
    public byte[] sinf;

    public MediaAssetInfo(long assetId, String flavor, int tag) {
        this.assetId = assetId;
        this.flavor = flavor;
        this.tag = tag;
    }

    /**
     * The info now plays from this one URL, so it becomes playable.
     */
    public void setUrl(String url) {
        this.urls.clear();
        this.urls.add(url);
        this.status = STATUS_PLAYABLE;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public List<String> getUrls() {
        return this.urls;
    }

    /**
     * The first URL, or null when there is none.
     */
    public String getManifestUrl() {
        return this.urls.isEmpty() ? null : this.urls.get(0);
    }

    public int getStatus() {
        return this.status;
    }

    public String getLicenseUrl() {
        return this.licenseUrl;
    }

    public String getCertificateUrl() {
        return this.certificateUrl;
    }

    /**
     * True when the info plays from a file on this device.
     */
    public boolean isOffline() {
        String url = this.getManifestUrl();
        return url != null && UriValidator.isValid(Uri.parse(url));
    }
}
