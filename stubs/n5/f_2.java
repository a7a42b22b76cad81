// Stand-in for the media engine's default allocator.
package n5;

/**
 * The stand-in sources hold their data whole, so nothing is allocated from it.
 */
public final class f_2 implements b_2 {
    public f_2(boolean trimOnReset, int individualAllocationSize) {
    }
}
