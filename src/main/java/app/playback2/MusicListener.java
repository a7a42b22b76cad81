package app.playback2;

/**
 * An observer a host may set on the player; the engine keeps none.
 */
public interface MusicListener {
}
