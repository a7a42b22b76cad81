// Stand-in for the native renderer's output buffer.
package com.apple.android.music.renderer.javanative;

public final class SVBuffer {
}
