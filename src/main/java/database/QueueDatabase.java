package database;

import app.media.MediaItemTable;
import app.playback2.PlaybackEnvironment;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The queue's item cache: media_item rows and provider_media_item, which lists each queue item's
 * rows in order.
 */
public final class QueueDatabase extends SQLiteOpenHelper {
    public QueueDatabase(PlaybackEnvironment environment) {
        super(environment.getContext(), environment.getQueueDatabaseName(), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        MediaItemTable.createTables(db);
        db.execSQL("CREATE TABLE provider_media_item (provider_id INTEGER NOT NULL, "
                + "position INTEGER NOT NULL, store_id INTEGER NOT NULL, PRIMARY KEY (provider_id, position))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MediaItemTable.dropTables(db);
        db.execSQL("DROP TABLE IF EXISTS provider_media_item");
        onCreate(db);
    }

    /**
     * Deletes every stored row, for when queue item ids start again at 1.
     */
    public void reset() {
        SQLiteDatabase db = getWritableDatabase();
        MediaItemTable.clearTable(db);
        db.delete("provider_media_item", null, null);
    }
}
