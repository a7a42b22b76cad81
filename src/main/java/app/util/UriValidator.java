package app.util;

import android.net.Uri;

/**
 * Tells whether a Uri names a file on this device.
 */
public abstract class UriValidator {

    /**
     * True for a file Uri or a bare path: no scheme, or the scheme "file", and a path.
     */
    public static boolean isValid(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return scheme == null || "file".equals(scheme);
    }
}
