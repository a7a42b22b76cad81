package app.drm;

import android.content.Context;
import android.os.Handler;

import app.device.DeviceInfoProvider;
import audio.decoder.AudioRenderer;

import com.apple.android.music.renderer.javanative.SVOpenSLESEngine$SVOpenSLESEnginePtr;

import java.util.UUID;

/**
 * Makes the protected-audio renderer. One factory and one OpenSL ES engine serve the process; the
 * factory holds the engine strongly, since each renderer keeps it only weakly.
 */
public final class DrmRendererFactory {
    private static DrmRendererFactory instance;

    public final SVOpenSLESEngine$SVOpenSLESEnginePtr engine = new SVOpenSLESEngine$SVOpenSLESEnginePtr();
    public final UUID uuid = UUID.nameUUIDFromBytes(DrmRendererFactory.class.getName().getBytes());

    private DrmRendererFactory() {
    }

    public static synchronized DrmRendererFactory getInstance() {
        if (instance == null) {
            instance = new DrmRendererFactory();
        }
        return instance;
    }

    public DrmRendererFactory init(DeviceInfoProvider deviceInfo, Context context) {
        return this;
    }

    /**
     * The scheme this factory's renderers play.
     */
    public UUID getUuid() {
        return this.uuid;
    }

    /**
     * The factory has one scheme, so it serves every uuid itself.
     */
    public DrmRendererFactory forUuid(UUID uuid) {
        return this;
    }

    public N4.s_2 createRenderer(Handler handler, O4.e_2 listener, Context context) {
        return new AudioRenderer(handler, listener, this.engine);
    }
}
