// Stand-in for the media engine's media period (obfuscated dialect): a source.MediaPeriod under its letter names.
package a5;

import app.media.AssetException;

import selection.TrackSelection;

import source.MediaPeriod;
import source.SampleStream;
import source.TrackGroupArray;

/**
 * A media period written with letter names. The defaults map each source.MediaPeriod member to its letter,
 * so the player drives both kinds alike.
 */
public interface f_2 extends MediaPeriod {
    /** prepare: calls back t(this) once prepared. */
    void C(a_2 callback, long positionUs);

    /** maybeThrowPrepareError */
    void a() throws AssetException;

    /** discardBuffer */
    void a(long positionUs);

    /** getTrackGroups */
    n_2 b();

    /** seekToUs */
    long b(long positionUs);

    /** readDiscontinuity */
    long c();

    /** getBufferedPositionUs */
    long d();

    /** getNextLoadPositionUs */
    long e();

    /** continueLoading */
    boolean e(long positionUs);

    /** isLoading */
    boolean f();

    /** selectTracks */
    long l(m5.e_2[] selections, boolean[] mayRetainStreamFlags, j_2[] streams, boolean[] streamResetFlags,
           long positionUs);

    interface a_2 {
        void t(f_2 period);
    }

    @Override
    default void prepare(Callback callback, long positionUs) {
        this.C(callback::onPrepared, positionUs);
    }

    @Override
    default void maybeThrowPrepareError() throws AssetException {
        this.a();
    }

    @Override
    default TrackGroupArray getTrackGroups() {
        return this.b();
    }

    @Override
    default long selectTracks(TrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
                              boolean[] streamResetFlags, long positionUs) {
        return this.l(selections, mayRetainStreamFlags, streams, streamResetFlags, positionUs);
    }

    @Override
    default void discardBuffer(long positionUs) {
        this.a(positionUs);
    }

    @Override
    default long readDiscontinuity() {
        return this.c();
    }

    @Override
    default long seekToUs(long positionUs) {
        return this.b(positionUs);
    }

    @Override
    default long getBufferedPositionUs() {
        return this.d();
    }

    @Override
    default long getNextLoadPositionUs() {
        return this.e();
    }

    @Override
    default boolean continueLoading(long positionUs) {
        return this.e(positionUs);
    }

    @Override
    default boolean isLoading() {
        return this.f();
    }
}
