package app.media;

/**
 * Thrown by FailingMediaPeriod: the queue has no entry at the period's index.
 */
public final class MediaPeriodException extends AssetException {
    public MediaPeriodException(int periodIndex) {
        super("No queue entry for period " + periodIndex);
    }
}
