/*
 * Stores play-activity events in one SQLite table so they can be kept and read back. insertEvent
 * flattens a PlayActivityEvent into a row, storing the universal id as a 16-byte blob and
 * trackInfo as a Java-serialized blob. getAllEvents reads every row back into ItemUpdate objects,
 * reverses those encodings and builds events from them, and clearEvents deletes every row. The
 * schema is a single create script, and any upgrade drops the table and recreates it, discarding
 * stored rows. The database name comes from the PlaybackEnvironment.
 */
package reporting;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.playback2.PlaybackEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayEventDatabase extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * deletes all stored events.
     */
    private static final int DB_VERSION = 9;
    private static final String DROP_TABLE_SCRIPT = "DROP TABLE IF EXISTS pafevents";
    /**
     * Column names here must match the keys used in insertEvent and getAllEvents. A NOT NULL
     * column makes inserting a null fail. _id is an INTEGER PRIMARY KEY, so SQLite assigns it as
     * the rowid when it is not given.
     */
    private static final String CREATE_TABLE_SCRIPT =
            "CREATE TABLE IF NOT EXISTS pafevents (" +
                    "_id INTEGER PRIMARY KEY, " +

                    "containerType INTEGER NOT NULL, " +
                    "containerAdamId INTEGER NOT NULL, " +
                    "containerCloudAlbumId TEXT, " +

                    "playlistCloudId INTEGER NOT NULL, " +
                    "playlistGlobalId TEXT, " +
                    "playlistVersionHash TEXT, " +

                    "stationId TEXT, " +
                    "stationHash TEXT, " +


                    "itemType INTEGER NOT NULL, " +
                    "itemMediaType INTEGER NOT NULL, " +

                    "itemCloudId INTEGER NOT NULL, " +
                    "itemPurchaseId INTEGER NOT NULL, " +
                    "itemSubscriptionId INTEGER NOT NULL, " +

                    "itemLyricsId TEXT, " +

                    "itemDuration INTEGER NOT NULL, " +

                    "itemStartPosition INTEGER NOT NULL, " +
                    "itemEndPosition INTEGER NOT NULL, " +


                    "eventType INTEGER NOT NULL, " +
                    "eventEndReasonType INTEGER NOT NULL, " +
                    "eventReasonHintType INTEGER NOT NULL, " +

                    "offline INTEGER NOT NULL, " +
                    "subscriptionEnabled INTEGER NOT NULL, " +
                    "featureName TEXT, " +
                    "storeFrontId TEXT, " +

                    "persistentId INTEGER NOT NULL, " +
                    "universalId BLOB, " +

                    "timestamp INTEGER NOT NULL, " +
                    "timeZoneOffset INTEGER NOT NULL, " +

                    "privateEnabled INTEGER NOT NULL, " +

                    "recommendationId TEXT, " +
                    "timedMetadata BLOB, " +
                    "trackInfo BLOB, " +

                    "clientAppPackageName TEXT, " +
                    "clientAppVersion TEXT );";

    /**
     * SQLiteOpenHelper opens or creates the file lazily, on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public PlayEventDatabase(PlaybackEnvironment source) {
        super(source.getContext(), source.getEventsDatabaseName(), null, DB_VERSION);
    }

    /**
     * Any length other than 16 gives null. Otherwise the first 8 bytes, read big-endian
     * (ByteBuffer's default), become the most significant bits and the next 8 become the least
     * significant bits, which reverses uuidToBytes.
     */
    public static UUID bytesToUuid(byte[] bytes) {
        if (bytes.length != 16) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        long mostSignificant = buffer.getLong();
        long leastSignificant = buffer.getLong();
        return new UUID(mostSignificant, leastSignificant);
    }

    /**
     * A null UUID gives null, which insertEvent never passes because it stores SQL NULL instead.
     */
    public static byte[] uuidToBytes(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        byte[] uuidData = new byte[16];
        ByteBuffer buffer = ByteBuffer.wrap(uuidData);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return buffer.array();
    }

    /**
     * Columns are looked up by name, so their order in the table does not matter. Integer flags
     * read as true when greater than 0.
     */
    @SuppressWarnings("unchecked")
    public List<PlayActivityEvent> getAllEvents() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor data = db.rawQuery("SELECT * FROM pafevents", null);
        // Sized from the row count, though rows after a failure are not added.
        List<PlayActivityEvent> events = new ArrayList<>(data.getCount());
        try {
            if (data.moveToFirst()) {
                do {
                    ItemUpdate item = new ItemUpdate();

                    item.setContainerType(data.getInt(data.getColumnIndex("containerType")));
                    item.setContainerAdamId(data.getLong(data.getColumnIndex("containerAdamId")));
                    item.setContainerCloudAlbumId(data.getString(data.getColumnIndex("containerCloudAlbumId")));

                    item.setPlaylistCloudId(data.getLong(data.getColumnIndex("playlistCloudId")));
                    item.setPlaylistGlobalId(data.getString(data.getColumnIndex("playlistGlobalId")));
                    item.setPlaylistVersionHash(data.getString(data.getColumnIndex("playlistVersionHash")));

                    item.setStationId(data.getString(data.getColumnIndex("stationId")));
                    item.setStationHash(data.getString(data.getColumnIndex("stationHash")));

                    item.setItemType(data.getInt(data.getColumnIndex("itemType")));
                    item.setItemMediaType(data.getInt(data.getColumnIndex("itemMediaType")));
                    item.setItemCloudId(data.getLong(data.getColumnIndex("itemCloudId")));
                    item.setItemPurchaseId(data.getLong(data.getColumnIndex("itemPurchaseId")));
                    item.setItemSubscriptionId(data.getLong(data.getColumnIndex("itemSubscriptionId")));
                    item.setItemLyricsId(data.getString(data.getColumnIndex("itemLyricsId")));
                    item.setItemDuration(data.getLong(data.getColumnIndex("itemDuration")));
                    item.setItemStartPosition(data.getLong(data.getColumnIndex("itemStartPosition")));
                    item.setItemEndPosition(data.getLong(data.getColumnIndex("itemEndPosition")));

                    item.setEventType(data.getInt(data.getColumnIndex("eventType")));
                    item.setEventEndReasonType(data.getInt(data.getColumnIndex("eventEndReasonType")));
                    item.setEventReasonHintType(data.getInt(data.getColumnIndex("eventReasonHintType")));

                    item.setOffline(data.getInt(data.getColumnIndex("offline")) > 0);
                    item.setSubscriptionEnabled(data.getInt(data.getColumnIndex("subscriptionEnabled")) > 0);
                    item.setFeatureName(data.getString(data.getColumnIndex("featureName")));
                    item.setStoreFrontId(data.getString(data.getColumnIndex("storeFrontId")));

                    item.setPersistentId(data.getLong(data.getColumnIndex("persistentId")));
                    item.setTimestamp(data.getLong(data.getColumnIndex("timestamp")));

                    item.setTimeZoneOffset(data.getInt(data.getColumnIndex("timeZoneOffset")));

                    item.setPrivateEnabled(data.getInt(data.getColumnIndex("privateEnabled")) > 0);

                    item.setRecommendationId(data.getString(data.getColumnIndex("recommendationId")));

                    byte[] bytes = data.getBlob(data.getColumnIndex("timedMetadata"));
                    item.setTimedMetadata(bytes);
                    byte[] uuid = data.getBlob(data.getColumnIndex("universalId"));
                    // A null blob leaves universalId unset; a blob of the wrong length sets it to
                    // null.
                    if (uuid != null)
                        item.universalId = bytesToUuid(uuid);
                    bytes = data.getBlob(data.getColumnIndex("trackInfo"));
                    // Deserialization failure throws out of the loop, so this row and all later
                    // rows are skipped while earlier rows are still returned.
                    if (bytes != null)
                        item.setTrackInfo((Map) new ObjectInputStream(
                                new ByteArrayInputStream(bytes)).readObject());
                    item.setClientAppPackageName(data.getString(data.getColumnIndex("clientAppPackageName")));
                    item.setClientAppVersion(data.getString(data.getColumnIndex("clientAppVersion")));
                    events.add(item.build());
                }
                while (data.moveToNext());
            }
        }
        catch(Exception e) {
            // The exception is swallowed; callers get a partial list with no error.
            e.toString();
        }
        finally {
            // The cursor is closed on both success and failure.
            if (!data.isClosed()) {
                data.close();
            }
        }
        return events;
    }

    /**
     * Writes one row per call. Any failure, including a NOT NULL violation or a serialization
     * error, is swallowed, so the event is simply not stored.
     */
    public void insertEvent(PlayActivityEvent event) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("containerType", event.containerType);
            values.put("containerAdamId", event.containerAdamId);
            values.put("containerCloudAlbumId", event.containerCloudAlbumId);

            values.put("playlistCloudId", event.playlistCloudId);
            values.put("playlistGlobalId", event.playlistGlobalId);
            values.put("playlistVersionHash", event.playlistVersionHash);

            values.put("stationId", event.stationId);
            values.put("stationHash", event.stationHash);

            values.put("itemType", event.itemType);
            values.put("itemMediaType", event.itemMediaType);
            values.put("itemCloudId", event.itemCloudId);
            values.put("itemPurchaseId", event.itemPurchaseId);
            values.put("itemSubscriptionId", event.itemSubscriptionId);
            values.put("itemLyricsId", event.itemLyricsId);
            values.put("itemDuration", event.itemDuration);
            values.put("itemStartPosition", event.itemStartPosition);
            values.put("itemEndPosition", event.itemEndPosition);

            values.put("eventType", event.eventType);
            values.put("eventEndReasonType", event.eventEndReasonType);
            values.put("eventReasonHintType", event.eventReasonHintType);

            values.put("offline", event.offline);
            values.put("subscriptionEnabled", event.subscriptionEnabled);
            values.put("featureName", event.featureName);
            values.put("storeFrontId", event.storeFrontId);

            values.put("persistentId", event.persistentId);

            values.put("timestamp", event.timestamp);
            values.put("timeZoneOffset", event.timeZoneOffset);

            values.put("privateEnabled", event.privateEnabled);

            values.put("recommendationId", event.recommendationId);
            values.put("timedMetadata", event.timedMetadata);

            UUID uuid = event.universalId;
            // Null UUIDs and null track info are stored as explicit SQL NULLs, which getAllEvents
            // reads back as null blobs.
            if (uuid == null)
                values.putNull("universalId");
            else
                values.put("universalId", uuidToBytes(uuid));

            if (event.trackInfo == null)
                values.putNull("trackInfo");
            else {
                // Java serialization requires every object in the map to be Serializable;
                // otherwise writeObject throws and no row is written.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream data = new ObjectOutputStream(bytes);
                data.writeObject(event.trackInfo);
                values.put("trackInfo", bytes.toByteArray());
            }
            values.put("clientAppPackageName", event.clientAppPackageName);
            values.put("clientAppVersion", event.clientAppVersion);

            // insertOrThrow throws SQLException on failure instead of returning -1, so the catch
            // below handles it.
            db.insertOrThrow("pafevents", null, values);
        }
        catch(Exception e) {
            e.toString();
        }
    }

    public void clearEvents() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every row; the table itself remains.
        db.delete("pafevents", null, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SCRIPT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table whatever the old and new versions are, then rebuilds the current schema
        // through onCreate.
        db.execSQL(DROP_TABLE_SCRIPT);
        onCreate(db);
    }
}
