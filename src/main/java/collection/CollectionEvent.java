package collection;

/**
 * An event that a playback item dispatches to its collection.
 */
public class CollectionEvent {
}
