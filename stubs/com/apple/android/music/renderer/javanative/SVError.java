// Stand-in for the native renderer's error value: code 0 means success.
package com.apple.android.music.renderer.javanative;

public final class SVError {
    private final int code;
    private final String description;

    public SVError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int errorCode() {
        return this.code;
    }

    public String errorDescription() {
        return this.description;
    }
}
