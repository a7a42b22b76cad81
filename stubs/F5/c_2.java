// Stand-in for the media engine's codec video renderer; the stand-in has no codecs, so it handles no format.
package F5;

import android.content.Context;
import android.os.Handler;

import media.base.BaseRenderer;

public final class c_2 extends BaseRenderer {
    public c_2(Context context, V4.c_2 codecSelector, long allowedJoiningTimeMs, Handler eventHandler,
               p5.f_2 eventListener, int maxDroppedFramesToNotify) {
        super(2);
    }
}
