/*
 * Builds a filter from a position and a source.
 */
package playback.queue.core;

public interface PlaybackQueryFactory {
    PlaybackFilter createQuery(PlaybackPosition position, PlaybackSource source);
}
