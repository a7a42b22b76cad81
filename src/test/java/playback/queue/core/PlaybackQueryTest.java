/*
 * Checks that the filter and window factories of the playback queue core keep their arguments in
 * the implementation classes, and that dispatching a collection event on an item hands it to the
 * collection that item returns.
 */
package playback.queue.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import collection.CollectionEvent;
import collection.ItemCollection;
import impl.CompositeFilter;
import impl.RangeWindow;

@RunWith(RobolectricTestRunner.class)
public class PlaybackQueryTest {

    /**
     * A minimal item whose collection appends each event it receives to handled, so the test can
     * see what dispatch delivered.
     */
    private static class Item extends AbstractPlaybackItem {
        final List<CollectionEvent> handled = new ArrayList<>();

        @Override
        public ItemCollection getCollection() {
            // The method reference is the whole collection: each event passed to it ends up in
            // handled.
            return handled::add;
        }

        @Override
        public PlaybackWindow resolveWindow(PlaybackPosition position) {
            return PlaybackWindow.startingAt(position.getIndex());
        }
    }

    @Test
    public void factoriesBuildFiltersAndWindows() {
        Item item = new Item();
        PlaybackFilter all = PlaybackFilter.allOf(item);
        // The assertions below fix the chaining rules: after limitTo(5) then limitTo(9) the limit
        // stays 5, and the offsets 2 and 1 add up to 3.
        CompositeFilter narrowed = (CompositeFilter) all.limitTo(5).limitTo(9).offsetBy(2).offsetBy(1).invert();
        assertArrayEquals(new PlaybackItem[] {item}, narrowed.items);
        assertEquals(5, narrowed.limit);
        assertEquals(3, narrowed.offset);
        assertTrue(narrowed.inverted);
        // The original filter still has limit -1 and is not inverted, so the chain above left it
        // unchanged.
        CompositeFilter unchanged = (CompositeFilter) all;
        assertEquals(-1, unchanged.limit);
        assertFalse(unchanged.inverted);

        RangeWindow from = (RangeWindow) PlaybackWindow.startingAt(4);
        RangeWindow to = (RangeWindow) PlaybackWindow.endingAt(6);
        RangeWindow any = (RangeWindow) PlaybackWindow.unbounded();
        // One string compares all three windows, with -1 marking a bound that was not set; only
        // unbounded() sets the flag.
        assertEquals("4,-1,false -1,6,false -1,-1,true",
                from.start + "," + from.end + "," + from.unbounded + " "
                        + to.start + "," + to.end + "," + to.unbounded + " "
                        + any.start + "," + any.end + "," + any.unbounded);

        CollectionEvent event = new CollectionEvent();
        // Dispatch must hand the event to the item's collection exactly once.
        item.dispatch(event);
        assertEquals(List.of(event), item.handled);
    }
}
