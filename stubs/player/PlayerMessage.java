// Stand-in for the media engine's player message (clear dialect): what a message is sent to.
package player;

public interface PlayerMessage {
    /**
     * Receives a message on the playback thread.
     */
    interface PlaybackController {
        void onMessage(int messageType, Object payload) throws PlaybackException;
    }
}
