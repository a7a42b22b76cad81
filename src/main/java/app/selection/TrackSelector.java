package app.selection;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The output the engine hands to its text renderer; keeps the parts that take the renderer's
 * entries.
 */
public class TrackSelector implements e5.j_2 {
    public final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    public void registerListener(Listener listener) {
        this.listeners.add(listener);
    }

    public interface Listener {
        void onEntriesUpdated(List entries);
    }
}
