/*
 * Contract for an item that belongs to an ItemCollection, receives collection events, reports
 * loaded and finished states and maps a position to a window.
 */
package playback.queue.core;

import binding.ItemRef;
import binding.ItemRelease;
import collection.CollectionEvent;
import collection.ItemCollection;

public interface PlaybackItem {
    boolean canHandle(ItemCollection collection);

    void dispatch(CollectionEvent event);

    ItemCollection getCollection();

    boolean isFinished();

    boolean isLoaded();

    void onBind(ItemRef observer);

    void onUnbind(ItemRelease observer);

    PlaybackWindow resolveWindow(PlaybackPosition position);

    void reset();
}
