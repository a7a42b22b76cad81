// Stand-in for the media engine's player (clear dialect); N4.e_2 extends it, and player.PlayerImpl is both.
package player;

public interface Player {
    /**
     * Listeners are called on the playback thread.
     */
    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    boolean getPlayWhenReady();

    /** 1 idle, 2 buffering, 3 ready, 4 ended. */
    int getPlaybackState();

    /** The index of the period being played, the same as the current window index. */
    int getCurrentPeriodIndex();

    Timeline getCurrentTimeline();

    /** Delivers the message to its target on the playback thread. */
    void sendMessage(Message message);

    interface EventListener {
        void onSeekProcessed();

        /** reason 1: requested by the user. */
        void onPlayWhenReadyChanged(boolean playWhenReady, int reason);

        void onTimelineChanged(Timeline timeline, Object manifest);

        void onPlayerError(PlaybackException error);

        void onTracksChanged(source.TrackGroupArray trackGroups, selection.TrackSelectionArray trackSelections);

        void onRepeatModeChanged(int repeatMode);
    }

    class Message {
        public final PlayerMessage.PlaybackController target;
        public final int type;
        public final Object payload;

        public Message(PlayerMessage.PlaybackController target, int type, Object payload) {
            this.target = target;
            this.type = type;
            this.payload = payload;
        }
    }
}
