// Stand-in for the media engine's "behind live window" error; the stand-in sources never raise it.
package a5;

import java.io.IOException;

public final class b_2 extends IOException {
}
