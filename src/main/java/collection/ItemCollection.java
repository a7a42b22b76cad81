package collection;

/**
 * A collection of playback items; it handles the events its items dispatch.
 */
public interface ItemCollection {
    void handle(CollectionEvent event);
}
