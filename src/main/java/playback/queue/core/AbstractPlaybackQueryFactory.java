/*
 * Empty base for query factories that leaves createQuery to subclasses.
 */
package playback.queue.core;

public abstract class AbstractPlaybackQueryFactory implements PlaybackQueryFactory {
}
