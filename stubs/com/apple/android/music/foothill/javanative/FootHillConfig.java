// Stand-in for the native FootHill configuration: it keeps the device id it is configured with.
package com.apple.android.music.foothill.javanative;

public final class FootHillConfig {
    public static volatile String deviceId;

    private FootHillConfig() {
    }

    public static void config(String deviceId) {
        FootHillConfig.deviceId = deviceId;
    }
}
