// Stand-in for the media engine's codec audio renderer; the stand-in has no codecs, so it handles no format.
package O4;

import android.os.Handler;

import media.base.BaseRenderer;

public final class j_2 extends BaseRenderer {
    public j_2(V4.c_2 codecSelector, Handler eventHandler, e_2 eventListener) {
        super(1);
    }
}
