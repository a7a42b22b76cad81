// Stand-in for the native FootHill configuration: the device id it is configured with has no use off-device.
package com.apple.android.music.foothill.javanative;

public final class FootHillConfig {
    private FootHillConfig() {
    }

    public static void config(String deviceId) {
    }
}
