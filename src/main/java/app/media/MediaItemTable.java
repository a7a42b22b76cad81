/*
 * Maps MediaItem2 objects to and from rows of one SQLite table, and holds the DDL for that table
 * and its two indexes. fromCursor reads the current cursor row into a new item. toContentValues
 * turns an item back into column values for an insert or update, and refuses items that have no
 * store id. The three id columns are stored as INTEGER but kept as Strings on the item, so they
 * are converted with Long.toString on the way in and putLongOrNull on the way out. The column
 * names appear both as the constants used by the DDL and as literals in the two mapping methods,
 * so a renamed column must be changed in all of these places.
 */
package app.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public abstract class MediaItemTable {
    /**
     * Reads only the row the cursor is currently on, so the caller must have moved it to a valid
     * row. Every column is looked up by name on each call.
     */
    public static MediaItem2 fromCursor(Cursor cursor) {
        MediaItem2 item = new MediaItem2();

        // The id columns are INTEGER, so a stored 123 comes back as the String "123". A NULL
        // column leaves the field at its default of null instead of producing "0" from getLong.
        if (!cursor.isNull(cursor.getColumnIndex("store_id"))) {
            item.storeId = Long.toString(cursor.getLong(
                    cursor.getColumnIndex("store_id")));
        }
        item.type = cursor.getInt(cursor.getColumnIndex("type"));
        item.title = cursor.getString(cursor.getColumnIndex("title"));
        if (!cursor.isNull(cursor.getColumnIndex("album_id"))) {
            item.albumId = Long.toString(cursor.getLong(
                    cursor.getColumnIndex("album_id")));
        }
        item.albumTitle = cursor.getString(cursor.getColumnIndex("album_title"));
        if (!cursor.isNull(cursor.getColumnIndex("artist_id"))) {
            item.artistId = Long.toString(cursor.getLong(
                    cursor.getColumnIndex("artist_id")));
        }
        item.artistName = cursor.getString(cursor.getColumnIndex("artist_name"));
        item.albumArtistName = cursor.getString(cursor.getColumnIndex("album_artist_name"));
        item.url = cursor.getString(cursor.getColumnIndex("url"));
        item.artworkUrl = cursor.getString(cursor.getColumnIndex("artwork_url"));
        item.assetUrl = cursor.getString(cursor.getColumnIndex("asset_url"));
        item.genreName = cursor.getString(cursor.getColumnIndex("genre_name"));
        item.composerName = cursor.getString(cursor.getColumnIndex("composer_name"));
        // Primitive getters return 0 for a NULL column, so a missing duration reads as 0, not the
        // -1 default on MediaItem2.
        item.durationMillis = cursor.getLong(cursor.getColumnIndex("duration"));
        // Boolean columns hold 1 or 0. Only 1 maps to true.
        item.available = 1 == cursor.getInt(cursor.getColumnIndex("available"));
        // Stored as epoch milliseconds. A NULL column leaves releaseDate null.
        if (!cursor.isNull(cursor.getColumnIndex("release_date"))) {
            item.releaseDate = new Date(cursor.getLong(
                    cursor.getColumnIndex("release_date")));
        }
        item.trackNumber = cursor.getInt(cursor.getColumnIndex("album_track_number"));
        item.trackCount = cursor.getInt(cursor.getColumnIndex("album_track_count"));
        item.discNumber = cursor.getInt(cursor.getColumnIndex("album_disc_number"));
        item.discCount = cursor.getInt(cursor.getColumnIndex("album_disc_count"));
        item.contentRating = cursor.getInt(cursor.getColumnIndex("explicit_content_rating"));
        item.lyricsAvailable = 1 == cursor.getInt(cursor.getColumnIndex("lyrics_available"));
        item.bookmarkable = 1 == cursor.getInt(cursor.getColumnIndex(
                "media_should_bookmark_play_position"));

        return item;
    }

    /**
     * Returns null, not an empty set, when storeId is null or empty, so callers must check the
     * result before writing. Otherwise every column is filled, including explicit NULLs, so an
     * update overwrites all fields.
     */
    public static ContentValues toContentValues(MediaItem2 item) {
        if (item.storeId == null || item.storeId.isEmpty()) {
            return null;
        }

        ContentValues values = new ContentValues(21);
        // storeId "123" becomes the integer 123. A non-numeric id such as "a1" is stored as NULL.
        putLongOrNull(values, "store_id", item.storeId);
        values.put("type", item.type);
        values.put("title", item.title);
        putLongOrNull(values, "album_id", item.albumId);
        values.put("album_title", item.albumTitle);
        putLongOrNull(values, "artist_id", item.artistId);
        values.put("artist_name", item.artistName);
        values.put("album_artist_name", item.albumArtistName);
        values.put("url", item.url);
        values.put("artwork_url", item.artworkUrl);
        values.put("asset_url", item.assetUrl);
        values.put("genre_name", item.genreName);
        values.put("composer_name", item.composerName);
        values.put("duration", item.durationMillis);
        // ContentValues stores the boolean, and SQLite keeps it as 1 or 0, which fromCursor turns
        // back into true or false.
        values.put("available", item.available);
        // Kept as epoch milliseconds to match the INTEGER column. putNull is written explicitly so
        // that an update clears an earlier date.
        if (item.getReleaseDate() != null) {
            values.put("release_date", item.releaseDate.getTime());
        } else {
            values.putNull("release_date");
        }
        values.put("album_track_number", item.trackNumber);
        values.put("album_track_count", item.trackCount);
        values.put("album_disc_number", item.discNumber);
        values.put("album_disc_count", item.discCount);
        values.put("explicit_content_rating", item.contentRating);
        values.put("lyrics_available", item.lyricsAvailable);
        values.put("media_should_bookmark_play_position", item.bookmarkable);

        return values;
    }

    public static void createTables(SQLiteDatabase db) {
        // The format string has 23 column slots after the table name, filled in the order of the
        // arguments below. Adding a column needs both a new "%s TYPE" fragment and a new argument
        // at the matching position, or String.format misaligns names and types. Because store_id
        // is the INTEGER PRIMARY KEY, it is the row's key.
        db.execSQL(String.format(
                "CREATE TABLE %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s INTEGER, " +
                        "%s TEXT, " +
                        "%s INTEGER, " +
                        "%s TEXT, " +
                        "%s INTEGER, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER);",
                TABLE_NAME,
                COLUMN_STORE_ID,
                COLUMN_TYPE,
                COLUMN_TITLE,
                COLUMN_ALBUM_ID,
                COLUMN_ALBUM_TITLE,
                COLUMN_ARTIST_ID,
                COLUMN_ARTIST_NAME,
                COLUMN_ALBUM_ARTIST_NAME,
                COLUMN_URL,
                COLUMN_ARTWORK_URL,
                COLUMN_ASSET_URL,
                COLUMN_GENRE_NAME,
                COLUMN_COMPOSER_NAME,
                COLUMN_DURATION,
                COLUMN_AVAILABLE,
                COLUMN_RELEASE_DATE,
                COLUMN_ALBUM_TRACK_NUMBER,
                COLUMN_ALBUM_TRACK_COUNT,
                COLUMN_ALBUM_DISC_NUMBER,
                COLUMN_ALBUM_DISC_COUNT,
                COLUMN_EXPLICIT_CONTENT_RATING,
                COLUMN_LYRICS_AVAILABLE,
                COLUMN_MEDIA_SHOULD_BOOKMARK_PLAY_POSITION));
        // Indexes available and explicit_content_rating, so queries filtering on these two columns
        // can use them.
        db.execSQL(String.format(
                "CREATE INDEX %s ON %s (%s);",
                AVAILABLE_INDEX,
                TABLE_NAME,
                COLUMN_AVAILABLE));
        db.execSQL(String.format(
                "CREATE INDEX %s ON %s (%s);",
                EXPLICIT_CONTENT_RATING_INDEX,
                TABLE_NAME,
                COLUMN_EXPLICIT_CONTENT_RATING));
    }

    public static void dropTables(SQLiteDatabase db) {
        // The indexes are dropped before the table, and IF EXISTS lets this run on a database
        // where some of these objects were never created.
        db.execSQL(String.format("DROP INDEX IF EXISTS %s", AVAILABLE_INDEX));
        db.execSQL(String.format("DROP INDEX IF EXISTS %s", EXPLICIT_CONTENT_RATING_INDEX));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME));
    }

    public static void clearTable(SQLiteDatabase db) {
        // A null where clause deletes every row but keeps the table and its indexes.
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * Long.parseLong throws NumberFormatException both for non-numeric text and for a null String,
     * so a missing or non-numeric id is written as SQL NULL instead of failing the whole row.
     */
    public static void putLongOrNull(ContentValues values, String key, String value) {
        try {
            values.put(key, Long.parseLong(value));
        } catch (NumberFormatException e) {
            values.putNull(key);
        }
    }

    /**
     * These names drive only createTables and dropTables. fromCursor and toContentValues spell the
     * same names as literals.
     */
    private static final String TABLE_NAME = "media_item";

    private static final String COLUMN_STORE_ID = "store_id";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_ALBUM_ID = "album_id";
    private static final String COLUMN_ALBUM_TITLE = "album_title";
    private static final String COLUMN_ARTIST_ID = "artist_id";
    private static final String COLUMN_ARTIST_NAME = "artist_name";
    private static final String COLUMN_ALBUM_ARTIST_NAME = "album_artist_name";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_ARTWORK_URL = "artwork_url";
    private static final String COLUMN_ASSET_URL = "asset_url";
    private static final String COLUMN_GENRE_NAME = "genre_name";
    private static final String COLUMN_COMPOSER_NAME = "composer_name";
    private static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_AVAILABLE = "available";
    private static final String COLUMN_RELEASE_DATE = "release_date";

    private static final String COLUMN_ALBUM_TRACK_NUMBER = "album_track_number";
    private static final String COLUMN_ALBUM_TRACK_COUNT = "album_track_count";
    private static final String COLUMN_ALBUM_DISC_NUMBER = "album_disc_number";
    private static final String COLUMN_ALBUM_DISC_COUNT = "album_disc_count";

    private static final String COLUMN_EXPLICIT_CONTENT_RATING = "explicit_content_rating";
    private static final String COLUMN_LYRICS_AVAILABLE = "lyrics_available";
    private static final String COLUMN_MEDIA_SHOULD_BOOKMARK_PLAY_POSITION
            = "media_should_bookmark_play_position";

    /**
     * Index names must stay in step between createTables and dropTables.
     */
    private static final String AVAILABLE_INDEX = "media_item_available";
    private static final String EXPLICIT_CONTENT_RATING_INDEX = "media_item_explicit_rating";
}
