// Stand-in for the media engine's media period (clear dialect); a5.f_2 extends it.
package source;

import app.media.AssetException;

import selection.TrackSelection;

/**
 * A period the player prepares, selects tracks from and plays. selectTracks fills streams[i] for each
 * non-null selections[i] and returns the position it starts from.
 */
public interface MediaPeriod extends SequenceableLoader {
    void prepare(Callback callback, long positionUs);

    void maybeThrowPrepareError() throws AssetException;

    TrackGroupArray getTrackGroups();

    long selectTracks(TrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
                      boolean[] streamResetFlags, long positionUs);

    void discardBuffer(long positionUs);

    long readDiscontinuity();

    long seekToUs(long positionUs);

    boolean isLoading();

    interface Callback {
        void onPrepared(MediaPeriod mediaPeriod);

        void onContinueLoadingRequested(SequenceableLoader source);
    }
}
