/*
 * Mutable builder for a play-activity record. A caller creates it, which stamps the current time,
 * then sets fields through the setters or the public fields, then calls build to copy each field
 * into a PlayActivityEvent. Title, subtitle and artwork URL share the one trackInfo map, created
 * on first use. build can be called more than once; each call copies the fields as they stand at
 * that moment.
 */
package reporting;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A play-activity event while it is being filled in. build() takes an immutable copy.
 */
public final class ItemUpdate {
    /**
     * Fields are public and non-final so PlayActivityEvent's constructor can read them directly;
     * an unset field keeps its Java default (0, false or null).
     */
    public int containerType;
    public long containerAdamId;
    public String containerCloudAlbumId;
    public long playlistCloudId;
    public String playlistGlobalId;
    public String playlistVersionHash;
    public String stationId;
    public String stationHash;
    public int itemType;
    public int itemMediaType;
    public long itemCloudId;
    public long itemPurchaseId;
    public long itemSubscriptionId;
    public String itemLyricsId;
    public long itemDuration;
    public long itemStartPosition;
    public long itemEndPosition;
    public int eventType;
    public int eventEndReasonType;
    public int eventReasonHintType;
    public boolean offline;
    public boolean subscriptionEnabled;
    public String featureName;
    public String storeFrontId;
    public long persistentId;
    public long timestamp;
    public int timeZoneOffset;
    public boolean privateEnabled;
    public String recommendationId;
    /**
     * Only the array reference is kept; build passes the same array on, so later changes to its
     * contents show in built events.
     */
    public byte[] timedMetadata;
    public UUID universalId;
    public Map trackInfo;
    public String clientAppPackageName;
    public String clientAppVersion;

    /**
     * A new event carries the current time and the time zone's offset at that time.
     */
    public ItemUpdate() {
        timestamp = System.currentTimeMillis();
        // The offset in milliseconds is taken for the same instant as the timestamp, so it
        // includes any daylight saving in force then, e.g. 3600000 for a zone one hour east of UTC
        // without daylight saving.
        timeZoneOffset = TimeZone.getDefault().getOffset(timestamp);
    }

    public void setContainerType(int containerType) {
        this.containerType = containerType;
    }

    public void setContainerAdamId(long containerAdamId) {
        this.containerAdamId = containerAdamId;
    }

    public void setContainerCloudAlbumId(String containerCloudAlbumId) {
        this.containerCloudAlbumId = containerCloudAlbumId;
    }

    public void setPlaylistCloudId(long playlistCloudId) {
        this.playlistCloudId = playlistCloudId;
    }

    public void setPlaylistGlobalId(String playlistGlobalId) {
        this.playlistGlobalId = playlistGlobalId;
    }

    public void setPlaylistVersionHash(String playlistVersionHash) {
        this.playlistVersionHash = playlistVersionHash;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public void setStationHash(String stationHash) {
        this.stationHash = stationHash;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setItemMediaType(int itemMediaType) {
        this.itemMediaType = itemMediaType;
    }

    public void setItemCloudId(long itemCloudId) {
        this.itemCloudId = itemCloudId;
    }

    public void setItemPurchaseId(long itemPurchaseId) {
        this.itemPurchaseId = itemPurchaseId;
    }

    public void setItemSubscriptionId(long itemSubscriptionId) {
        this.itemSubscriptionId = itemSubscriptionId;
    }

    public void setItemLyricsId(String itemLyricsId) {
        this.itemLyricsId = itemLyricsId;
    }

    public void setItemDuration(long itemDuration) {
        this.itemDuration = itemDuration;
    }

    public void setItemStartPosition(long itemStartPosition) {
        this.itemStartPosition = itemStartPosition;
    }

    public void setItemEndPosition(long itemEndPosition) {
        this.itemEndPosition = itemEndPosition;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setEventEndReasonType(int eventEndReasonType) {
        this.eventEndReasonType = eventEndReasonType;
    }

    public void setEventReasonHintType(int eventReasonHintType) {
        this.eventReasonHintType = eventReasonHintType;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setSubscriptionEnabled(boolean subscriptionEnabled) {
        this.subscriptionEnabled = subscriptionEnabled;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public void setStoreFrontId(String storeFrontId) {
        this.storeFrontId = storeFrontId;
    }

    public void setPersistentId(long persistentId) {
        this.persistentId = persistentId;
    }

    /**
     * Changing the timestamp does not recompute timeZoneOffset, which still belongs to the
     * construction time.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public void setPrivateEnabled(boolean privateEnabled) {
        this.privateEnabled = privateEnabled;
    }

    public void setRecommendationId(String recommendationId) {
        this.recommendationId = recommendationId;
    }

    public void setTimedMetadata(byte[] timedMetadata) {
        this.timedMetadata = timedMetadata;
    }

    /**
     * Replaces the map wholesale, dropping any title, subtitle or artwork set before; call it
     * first when combining both.
     */
    public void setTrackInfo(Map trackInfo) {
        this.trackInfo = trackInfo;
    }

    public void setClientAppPackageName(String clientAppPackageName) {
        this.clientAppPackageName = clientAppPackageName;
    }

    public void setClientAppVersion(String clientAppVersion) {
        this.clientAppVersion = clientAppVersion;
    }

    /**
     * Title, subtitle and artwork have no column of their own: they travel in trackInfo.
     */
    @SuppressWarnings("unchecked")
    private void putTrackInfo(String key, String value) {
        // Created lazily on the first text entry; a map passed to setTrackInfo is written into
        // directly, so it must accept put.
        if (trackInfo == null) {
            trackInfo = new HashMap<String, String>();
        }
        // A null value is stored as a null entry rather than removing the key.
        trackInfo.put(key, value);
    }

    public void setTitle(String title) {
        putTrackInfo("title", title);
    }

    public void setSubtitle(String subtitle) {
        putTrackInfo("subtitle", subtitle);
    }

    public void setArtworkUrl(String artworkUrl) {
        putTrackInfo("artworkUrl", artworkUrl);
    }

    /**
     * The event shares trackInfo and timedMetadata with this builder, so setTitle after build,
     * once the map exists, also changes the built event.
     */
    public PlayActivityEvent build() {
        return new PlayActivityEvent(this);
    }
}
