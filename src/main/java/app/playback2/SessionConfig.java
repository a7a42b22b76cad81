package app.playback2;

/**
 * The host's debug output; while one is set, the engine keeps a handler for it.
 */
public interface SessionConfig {
}
