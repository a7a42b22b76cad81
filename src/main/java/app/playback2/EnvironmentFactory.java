/*
 * Each call returns a new AndroidEnvironment built from the given context.
 */
package app.playback2;

import android.content.Context;

public abstract class EnvironmentFactory {

    public static PlaybackEnvironment createEnvironment(Context context) {
        return new AndroidEnvironment(context);
    }

}
