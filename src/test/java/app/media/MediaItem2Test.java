/*
 * Checks that one fully populated MediaItem2 comes back unchanged from three copies: a row written
 * to and read back from an in-memory SQLite table, an Android Parcel, and Java serialization. Each
 * copy is compared with the original field by field through reflection, so a public field that one
 * of the paths does not carry fails with that field's name.
 */
package app.media;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaItem2Test {

    /**
     * Builds the item with a fixed release date, so every run compares the three copies against
     * the same instant.
     */
    private static MediaItem2 item() {
        MediaItem2 item = new MediaItem2();
        item.storeId = "3000000001";
        item.type = 1;
        item.title = "title";
        item.albumId = "20";
        item.albumTitle = "album";
        item.artistId = "30";
        item.artistName = "artist";
        item.albumArtistName = "album artist";
        item.url = "https://example.org/s";
        item.artworkUrl = "art";
        item.assetUrl = "file:///music/s.m4a";
        item.genreName = "Pop";
        item.composerName = "composer";
        item.available = true;
        item.durationMillis = 123456;
        item.releaseDate = new Date(1600000000000L);
        item.trackNumber = 3;
        item.trackCount = 12;
        item.discNumber = 1;
        item.discCount = 2;
        item.contentRating = 500;
        item.lyricsAvailable = false;
        item.bookmarkable = true;
        return item;
    }

    /**
     * Only public fields, inherited ones included, are compared; static fields are skipped since
     * they belong to the class, not to each object. Each comparison uses equals, so Date fields
     * compare by instant, and the field name is the failure message.
     */
    private static void assertSameFields(MediaItem2 expected, MediaItem2 actual) throws Exception {
        for (Field f : MediaItem2.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                assertEquals(f.getName(), f.get(expected), f.get(actual));
            }
        }
    }

    @Test
    public void roundTripsThroughTableParcelAndSerialization() throws Exception {
        MediaItem2 item = item();

        // create(null) opens an in-memory database, which has no table until createTables runs.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        MediaItemTable.createTables(db);
        db.insertOrThrow("media_item", null, MediaItemTable.toContentValues(item));
        Cursor cursor = db.query("media_item", null, null, null, null, null, null);
        // The table holds only the inserted row, so the first row is the one written.
        cursor.moveToFirst();
        assertSameFields(item, MediaItemTable.fromCursor(cursor));
        cursor.close();
        db.close();

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds so the creator reads from where writeToParcel began writing.
        parcel.setDataPosition(0);
        assertSameFields(item, MediaItem2.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Fails with NotSerializableException unless MediaItem2 and every field value it writes
        // are serializable.
        new ObjectOutputStream(bytes).writeObject(item);
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertSameFields(item, (MediaItem2) copy);

    }
}
