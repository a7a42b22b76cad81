package app.playback.asset;

import a5.f_2;
import a5.j_2;
import a5.n_2;
import app.media.MediaPeriodException;
import m5.e_2;
import player.Timeline;

/**
 * Carries only the period index. a() throws an exception naming it, and every other member returns
 * a fixed value.
 */
public final class FailingMediaPeriod
        implements f_2 {
    public final int periodIndex;

    public FailingMediaPeriod(int periodIndex) {
        this.periodIndex = periodIndex;
    }

    @Override
    public void a() throws MediaPeriodException {
        // Throws on every call, not just the first.
        throw new MediaPeriodException(this.periodIndex);
    }

    @Override
    public void a(long positionUs) {
    }

    @Override
    public n_2 b() {
        return n_2.d;
    }

    @Override
    public long b(long positionUs) {
        // c() and l() return the same unset time.
        return Timeline.TIME_UNSET;
    }

    @Override
    public long c() {
        return Timeline.TIME_UNSET;
    }

    @Override
    public void C(f_2.a_2 callback, long positionUs) {
        // Calls back synchronously, before C returns, with no preparation work.
        callback.t(this);
    }

    @Override
    public long d() {
        return -1L;
    }

    @Override
    public long e() {
        return -1L;
    }

    @Override
    public boolean e(long positionUs) {
        return false;
    }

    @Override
    public boolean f() {
        return false;
    }

    @Override
    public long l(e_2[] selections, boolean[] retainFlags, j_2[] streams, boolean[] resetFlags, long positionUs) {
        return Timeline.TIME_UNSET;
    }
}
