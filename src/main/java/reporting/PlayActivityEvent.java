/*
 * Read-only record of one play-activity event, created by ItemUpdate.build and read back from an
 * intent extra by ReportingServiceApi26 before it is inserted into the database. The constructor
 * copies each field one by one from the builder, so both classes must declare the same fields; a
 * field missing from the copy stays at its default.
 */
package reporting;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

/**
 * An immutable snapshot of an ItemUpdate, the form in which events are sent and stored.
 */
public final class PlayActivityEvent implements Serializable {
    /**
     * final stops only reassignment: the byte array and the map below are the builder's own
     * objects.
     */
    public final int containerType;
    public final long containerAdamId;
    public final String containerCloudAlbumId;
    public final long playlistCloudId;
    public final String playlistGlobalId;
    public final String playlistVersionHash;
    public final String stationId;
    public final String stationHash;
    public final int itemType;
    public final int itemMediaType;
    public final long itemCloudId;
    public final long itemPurchaseId;
    public final long itemSubscriptionId;
    public final String itemLyricsId;
    public final long itemDuration;
    public final long itemStartPosition;
    public final long itemEndPosition;
    public final int eventType;
    public final int eventEndReasonType;
    public final int eventReasonHintType;
    public final boolean offline;
    public final boolean subscriptionEnabled;
    public final String featureName;
    public final String storeFrontId;
    public final long persistentId;
    public final long timestamp;
    public final int timeZoneOffset;
    public final boolean privateEnabled;
    public final String recommendationId;
    public final byte[] timedMetadata;
    public final UUID universalId;
    /**
     * Serialization writes this map's contents too, so the map and each key and value must be
     * Serializable; the HashMap of strings that ItemUpdate creates is.
     */
    public final Map trackInfo;
    public final String clientAppPackageName;
    public final String clientAppVersion;

    /**
     * With no serialVersionUID declared, Java derives one from the class shape, so adding or
     * renaming a field makes events serialized before the change unreadable.
     */
    public PlayActivityEvent(ItemUpdate update) {
        containerType = update.containerType;
        containerAdamId = update.containerAdamId;
        containerCloudAlbumId = update.containerCloudAlbumId;
        playlistCloudId = update.playlistCloudId;
        playlistGlobalId = update.playlistGlobalId;
        playlistVersionHash = update.playlistVersionHash;
        stationId = update.stationId;
        stationHash = update.stationHash;
        itemType = update.itemType;
        itemMediaType = update.itemMediaType;
        itemCloudId = update.itemCloudId;
        itemPurchaseId = update.itemPurchaseId;
        itemSubscriptionId = update.itemSubscriptionId;
        itemLyricsId = update.itemLyricsId;
        itemDuration = update.itemDuration;
        itemStartPosition = update.itemStartPosition;
        itemEndPosition = update.itemEndPosition;
        eventType = update.eventType;
        eventEndReasonType = update.eventEndReasonType;
        eventReasonHintType = update.eventReasonHintType;
        offline = update.offline;
        subscriptionEnabled = update.subscriptionEnabled;
        featureName = update.featureName;
        storeFrontId = update.storeFrontId;
        persistentId = update.persistentId;
        // The builder's creation time, or whatever setTimestamp set, not the time build was
        // called.
        timestamp = update.timestamp;
        timeZoneOffset = update.timeZoneOffset;
        privateEnabled = update.privateEnabled;
        recommendationId = update.recommendationId;
        timedMetadata = update.timedMetadata;
        universalId = update.universalId;
        trackInfo = update.trackInfo;
        clientAppPackageName = update.clientAppPackageName;
        clientAppVersion = update.clientAppVersion;
    }
}
