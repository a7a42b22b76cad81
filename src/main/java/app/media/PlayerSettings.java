package app.media;

/**
 * A selectable track: its render type (1 audio, 2 video, 3 captions, 4 other text), its track id
 * and its language.
 */
public final class PlayerSettings {
    public final int type;
    public final int trackId;
    public final String language;

    public PlayerSettings(int type, int trackId, String language) {
        this.type = type;
        this.trackId = trackId;
        this.language = language;
    }

    public int getType() {
        return this.type;
    }

    public int getTrackId() {
        return this.trackId;
    }
}
