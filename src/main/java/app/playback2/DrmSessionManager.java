package app.playback2;

/**
 * DRM sessions for the media sources. The engine hands none in (null), so it declares nothing.
 */
public interface DrmSessionManager {
}
