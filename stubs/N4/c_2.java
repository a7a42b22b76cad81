// Stand-in for the media engine's default load control.
package N4;

/**
 * Keeps the allocator and the buffer durations it is given. The stand-in player loads each period whole,
 * so it only takes the allocator from here and reports the lifecycle.
 */
public class c_2 implements m_2 {
    private final n5.f_2 allocator;
    private final long maxBufferUs;
    private final long bufferForPlaybackUs;
    private final long bufferAfterRebufferUs;

    public c_2(n5.f_2 allocator, int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
               int bufferForPlaybackAfterRebufferMs) {
        this.allocator = allocator;
        this.maxBufferUs = maxBufferMs * 1000L;
        this.bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
        this.bufferAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
    }

    @Override
    public void a() {
    }

    @Override
    public void b() {
    }

    @Override
    public void c() {
    }

    @Override
    public void c(s_2[] renderers, a5.n_2 trackGroups, m5.f_2 trackSelections) {
    }

    @Override
    public n5.b_2 d() {
        return this.allocator;
    }

    @Override
    public boolean a(long bufferedDurationUs) {
        return bufferedDurationUs < this.maxBufferUs;
    }

    @Override
    public boolean b(long bufferedDurationUs, boolean rebuffering) {
        return bufferedDurationUs >= (rebuffering ? this.bufferAfterRebufferUs : this.bufferForPlaybackUs);
    }

    @Override
    public boolean d(a5.g_2.b_2 periodId, a5.f_2 loadingPeriod) {
        return false;
    }
}
