package app.provider;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the parts (the engine, the queue manager) that take the player's metadata entries; the
 * engine hands it to the metadata renderer as its output.
 */
public class Provider implements W4.e_2 {
    public final Set<ProviderListener> listeners = new CopyOnWriteArraySet<>();

    public void addListener(ProviderListener listener) {
        this.listeners.add(listener);
    }

    public interface ProviderListener {
        void updateMetadata(List entries);
    }
}
