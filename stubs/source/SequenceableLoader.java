// Stand-in for the media engine's sequenceable loader (clear dialect).
package source;

/**
 * Something that loads ahead of the playback position.
 */
public interface SequenceableLoader {
    long getBufferedPositionUs();

    long getNextLoadPositionUs();

    boolean continueLoading(long positionUs);
}
