/*
 * Gives PlaybackItem default behaviour: dispatch forwards each event to getCollection, the three
 * predicates return false, and the bind, unbind and reset hooks do nothing. Subclasses supply
 * getCollection and resolveWindow.
 */
package playback.queue.core;

import binding.ItemRef;
import binding.ItemRelease;
import collection.CollectionEvent;
import collection.ItemCollection;

public abstract class AbstractPlaybackItem implements PlaybackItem {
    @Override
    public void dispatch(CollectionEvent event) {
        getCollection().handle(event);
    }

    @Override
    public boolean canHandle(ItemCollection collection) {
        return false;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public void onBind(ItemRef observer) {
    }

    @Override
    public void onUnbind(ItemRelease observer) {
    }

    @Override
    public void reset() {
    }
}
