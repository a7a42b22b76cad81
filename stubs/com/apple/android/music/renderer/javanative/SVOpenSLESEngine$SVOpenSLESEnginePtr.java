// Stand-in for the native pointer to the OpenSL ES engine; the stand-in engine is the pointer object itself.
package com.apple.android.music.renderer.javanative;

public final class SVOpenSLESEngine$SVOpenSLESEnginePtr {
    /** The engine pointed at. */
    public Object get() {
        return this;
    }
}
