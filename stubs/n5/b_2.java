// Stand-in for the media engine's allocator (obfuscated dialect).
package n5;

import allocation.Allocator;

public interface b_2 extends Allocator {
}
