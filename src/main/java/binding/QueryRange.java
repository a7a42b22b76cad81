package binding;

/**
 * The range of a playback source that a query covers.
 */
public interface QueryRange {
}
