package loader;

/**
 * Hands out the indexes of a queue item's entries in the order they go into the queue.
 */
public interface IndexGenerator {
    /**
     * The next index, or -1 when all have been handed out.
     */
    int next();
}
