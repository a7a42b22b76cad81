// Stand-in for the media engine's codec selector; a is the default one.
package V4;

public final class c_2 {
    public static final c_2 a = new c_2();
}
