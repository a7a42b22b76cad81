// Stand-in for the media engine's timeline (obfuscated dialect); player.Timeline extends it.
package N4;

/**
 * a() is the window count, m() the period count, p() whether there are no windows; a is the empty timeline.
 */
public abstract class v_2 {
    public static final v_2 a = new v_2() {
        @Override
        public int a() {
            return 0;
        }

        @Override
        public int m() {
            return 0;
        }
    };

    public abstract int a();

    public abstract int m();

    public boolean p() {
        return this.a() == 0;
    }
}
