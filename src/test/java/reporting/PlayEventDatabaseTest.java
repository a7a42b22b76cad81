/*
 * Round-trips one play activity event through PlayEventDatabase. It builds an ItemUpdate with
 * numeric, string, boolean, byte-array and id fields set, inserts the built event and reads all
 * events back. It then checks each field and that the database file exists, and finally clears the
 * table and checks that it reads back empty.
 */
package reporting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.playback2.EnvironmentFactory;

@RunWith(RobolectricTestRunner.class)
public class PlayEventDatabaseTest {

    @Test
    public void storesEventsAndReadsThemBack() {
        Application app = RuntimeEnvironment.getApplication();
        // The database is built on the application's playback environment, so its file lands under
        // the application's database path checked below.
        PlayEventDatabase database = new PlayEventDatabase(EnvironmentFactory.createEnvironment(app));

        ItemUpdate update = new ItemUpdate();
        // These ids are above Integer.MAX_VALUE (2147483647), so they only come back equal if they
        // are stored and read as longs.
        update.setContainerAdamId(5000000000L);
        update.setPlaylistGlobalId("pl.1");
        update.setItemPurchaseId(4000000001L);
        update.setItemSubscriptionId(3000000002L);
        update.setItemEndPosition(90000);
        update.setEventType(2);
        update.setOffline(true);
        update.setTitle("Song");
        update.setTimedMetadata(new byte[] {1, 2});
        // The timestamp is not set here; the check compares whatever the update holds with the
        // value read back.
        update.universalId = UUID.randomUUID();
        database.insertEvent(update.build());

        List<PlayActivityEvent> events = database.getAllEvents();
        assertTrue(app.getDatabasePath("com.apple.android.music.events.db").exists());
        assertEquals(1, events.size());
        PlayActivityEvent event = events.get(0);
        assertEquals(5000000000L, event.containerAdamId);
        assertEquals("pl.1", event.playlistGlobalId);
        assertEquals(4000000001L, event.itemPurchaseId);
        assertEquals(3000000002L, event.itemSubscriptionId);
        assertEquals(90000, event.itemEndPosition);
        assertEquals(2, event.eventType);
        assertTrue(event.offline);
        // The title comes back inside the trackInfo map under the key "title", not as a field of
        // its own.
        assertEquals("Song", event.trackInfo.get("title"));
        assertArrayEquals(new byte[] {1, 2}, event.timedMetadata);
        assertEquals(update.universalId, event.universalId);
        assertEquals(update.timestamp, event.timestamp);

        // Clearing removes the stored rows, and the database stays usable for the read that
        // follows before it is closed.
        database.clearEvents();
        assertTrue(database.getAllEvents().isEmpty());
        database.close();
    }
}
