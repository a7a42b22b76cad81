// Stand-in for the media engine's text renderer; the stand-in sources carry no text track.
package D5;

import android.os.Looper;

import media.base.BaseRenderer;

public final class h_2 extends BaseRenderer {
    public h_2(e5.j_2 output, Looper outputLooper) {
        super(3);
    }
}
