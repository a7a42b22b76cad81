// Stand-in for the media engine's media source (obfuscated dialect), holder of its period id.
package a5;

public interface g_2 {
    /**
     * A period id: a is the period index. source.MediaSource.MediaPeriodId extends it.
     */
    class b_2 {
        public final int a;

        public b_2(int periodIndex) {
            this.a = periodIndex;
        }
    }
}
