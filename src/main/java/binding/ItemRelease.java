package binding;

/**
 * Observer that a playback item is unbound from.
 */
public interface ItemRelease {
}
