// Stand-in for the media engine's metadata renderer; the stand-in sources carry no metadata track.
package W4;

import android.os.Looper;

import media.base.BaseRenderer;

public final class f_2 extends BaseRenderer {
    public f_2(e_2 output, Looper outputLooper) {
        super(4);
    }
}
