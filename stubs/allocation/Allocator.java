// Stand-in for the media engine's allocator (clear dialect); n5.b_2 extends it.
package allocation;

public interface Allocator {
}
