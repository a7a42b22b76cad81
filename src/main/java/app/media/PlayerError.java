package app.media;

import java.util.HashMap;
import java.util.Map;

/**
 * An error the player reports to its listeners. The category tells where it arose: 0 other, 1
 * source, 2 audio sink initialisation, 3 queue, 6 playback lease.
 */
public final class PlayerError extends Exception {
    public final int category;
    public final Map<String, String> info = new HashMap<>();

    public PlayerError(int category, Throwable cause) {
        super(cause);
        this.category = category;
    }

    public void putInfo(String key, String value) {
        this.info.put(key, value);
    }
}
