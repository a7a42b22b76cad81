// Stand-in for the media engine's audio renderer event listener (media dialect); O4.e_2 extends it.
package media.listener;

import android.os.Handler;

import media.base.Format;

public interface AudioRendererEventListener {
    default void onAudioInputFormatChanged(Format format) {
    }

    /**
     * Posts a renderer's events to the listener on the handler's thread.
     */
    final class EventDispatcher {
        private final Handler handler;
        private final AudioRendererEventListener listener;

        public EventDispatcher(Handler handler, AudioRendererEventListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public void inputFormatChanged(Format format) {
            if (this.listener != null) {
                this.handler.post(() -> this.listener.onAudioInputFormatChanged(format));
            }
        }
    }
}
