package storage;

import app.media.MediaItem;
import app.media.MediaItem2;
import app.media.MediaItemTable;

import com.apple.android.music.playback.queue.PlaybackQueue;
import com.apple.android.music.playback.queue.PlaybackQueueItem;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Stores a queue item's media items in the queue database and reads them back in order. Rows are
 * keyed by the item's queue id.
 */
public final class CatalogQuery {
    private final SQLiteDatabase db;

    public CatalogQuery(PlaybackQueue queue) {
        this.db = queue.getDatabase();
    }

    /**
     * Replaces the item's rows with the given media items and returns how many were stored. Items
     * without a store id are skipped.
     */
    public int insert(PlaybackQueueItem item, List<MediaItem> items) {
        int count = 0;
        this.db.beginTransaction();
        try {
            delete(item);
            for (MediaItem mediaItem : items) {
                ContentValues values = MediaItemTable.toContentValues((MediaItem2) mediaItem);
                if (values == null) {
                    continue;
                }
                long rowId = this.db.insertWithOnConflict("media_item", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                ContentValues link = new ContentValues(3);
                link.put("provider_id", item.getItemId());
                link.put("position", count);
                link.put("store_id", rowId);
                this.db.insert("provider_media_item", null, link);
                count++;
            }
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
        return count;
    }

    /**
     * All media_item columns of the item's rows, in stored order; empty when there are none.
     */
    public Cursor query(PlaybackQueueItem item) {
        return this.db.rawQuery("SELECT media_item.* FROM provider_media_item JOIN media_item"
                + " ON media_item.store_id = provider_media_item.store_id"
                + " WHERE provider_id = ? ORDER BY position", new String[]{String.valueOf(item.getItemId())});
    }

    public void delete(PlaybackQueueItem item) {
        this.db.delete("provider_media_item", "provider_id = ?", new String[]{String.valueOf(item.getItemId())});
    }
}
