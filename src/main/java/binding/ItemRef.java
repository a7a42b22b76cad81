package binding;

/**
 * Observer that a playback item is bound to.
 */
public interface ItemRef {
}
