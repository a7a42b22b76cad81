/*
 * Reads the device's Settings.Secure ANDROID_ID through the context's content resolver and passes
 * that string to FootHillConfig.config.
 */
package app.playback2;

import android.content.Context;
import android.provider.Settings;

import com.apple.android.music.foothill.javanative.FootHillConfig;

public abstract class FootHillSetup {

    public static void configure(Context context) {
        FootHillConfig.config(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

}
