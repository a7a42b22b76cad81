/*
 * Listens for the system broadcast that audio is about to become noisy and asks the callbacks to
 * pause. The registered flag guards register and unregister, so repeated calls neither register
 * the receiver twice nor unregister it when it is not registered.
 */
package app.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

public final class BecomingNoisyReceiver extends BroadcastReceiver {
    public static final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    public final Context context;
    public final Handler handler;
    public final PlaybackCallbacks listener;
    public boolean registered;

    public BecomingNoisyReceiver(Context context, Handler handler, PlaybackCallbacks callbacks) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.listener = callbacks;
        this.registered = false;
    }

    public void register() {
        if (!registered) {
            // Passing the handler makes onReceive run on that handler's thread instead of the main
            // thread.
            context.registerReceiver(this, noisyFilter, null, handler);
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // Only this action leads to a pause; any other intent is ignored.
            listener.pause();
        }
    }

}
