package app.device;

import android.content.Context;

/**
 * The device facts the renderer factory is initialised with, read through the application
 * context.
 */
public final class DeviceInfoProvider {
    public final Context context;

    private DeviceInfoProvider(Context context) {
        this.context = context;
    }

    public static DeviceInfoProvider forContext(Context context) {
        return new DeviceInfoProvider(context.getApplicationContext());
    }
}
