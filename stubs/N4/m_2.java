// Stand-in for the media engine's load control interface (obfuscated dialect).
package N4;

/**
 * a() prepared, b() stopped, c() released, c(...) tracks selected, d() the allocator for new periods,
 * a(long) whether to keep loading, b(long, boolean) whether enough is buffered to play, d(id, period)
 * whether to buffer the period after the loading one.
 */
public interface m_2 {
    void a();

    void b();

    void c();

    void c(s_2[] renderers, a5.n_2 trackGroups, m5.f_2 trackSelections);

    n5.b_2 d();

    boolean a(long bufferedDurationUs);

    boolean b(long bufferedDurationUs, boolean rebuffering);

    boolean d(a5.g_2.b_2 periodId, a5.f_2 loadingPeriod);
}
