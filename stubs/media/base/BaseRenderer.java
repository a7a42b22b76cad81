// Stand-in for the media engine's base renderer (media dialect); the N4.s_2 the stand-in player drives.
package media.base;

import media.sample.SampleBuffer;
import media.util.MediaClock;

import source.SampleStream;

/**
 * The player enables a renderer with the stream of its track (enable), starts and stops it, resets its
 * position on a seek, calls render while playing, and disables it. Subclasses override the hooks; the
 * defaults are those of a renderer that handles no format.
 */
public abstract class BaseRenderer implements N4.s_2 {
    private final int trackType;
    private int index;
    private int state;
    private SampleStream stream;

    public BaseRenderer(int trackType) {
        this.trackType = trackType;
    }

    @Override
    public final int j() {
        return this.trackType;
    }

    /** Set by the player: this renderer's index in its renderer array. */
    public final void setIndex(int index) {
        this.index = index;
    }

    /** 0 disabled, 1 enabled, 2 started. */
    public final int getState() {
        return this.state;
    }

    public final void enable(Format[] formats, SampleStream stream, long positionUs) throws PlaybackException {
        this.stream = stream;
        this.state = 1;
        this.onEnabled(false);
        this.onStreamChanged(formats, 0);
        this.onPositionReset(positionUs, false);
    }

    public final void start() throws PlaybackException {
        this.state = 2;
        this.onStarted();
    }

    public final void stop() throws PlaybackException {
        this.state = 1;
        this.onStopped();
    }

    public final void resetPosition(long positionUs) throws PlaybackException {
        this.onPositionReset(positionUs, false);
    }

    /** Stops the renderer if it is started, then disables it even when stopping fails. */
    public final void disable() throws PlaybackException {
        try {
            if (this.state == 2) {
                this.stop();
            }
        } finally {
            this.state = 0;
            this.stream = null;
            this.onDisabled();
        }
    }

    /** -5 format read, -4 sample or end of stream read, -3 nothing read. */
    protected final int readSource(FormatHolder formatHolder, SampleBuffer buffer, boolean formatRequired) {
        return this.stream == null ? -3 : this.stream.readData(formatHolder, buffer, formatRequired);
    }

    protected final boolean isSourceReady() {
        return this.stream != null && this.stream.isReady();
    }

    protected final int getIndex() {
        return this.index;
    }

    /** 4 handled, 0 unsupported type. */
    public int supportsFormat(Format format) throws PlaybackException {
        return 0;
    }

    public void render(long positionUs, long elapsedRealtimeUs) throws PlaybackException {
    }

    public boolean isReady() {
        return true;
    }

    public boolean isEnded() {
        return true;
    }

    /** A renderer with a clock gives the position while it is enabled. */
    public MediaClock getMediaClock() {
        return null;
    }

    @Override
    public void handleMessage(int messageType, Object payload) throws PlaybackException {
    }

    protected void onEnabled(boolean joining) throws PlaybackException {
    }

    protected void onStreamChanged(Format[] formats, long offsetUs) throws PlaybackException {
    }

    protected void onPositionReset(long positionUs, boolean joining) throws PlaybackException {
    }

    protected void onStarted() throws PlaybackException {
    }

    protected void onStopped() throws PlaybackException {
    }

    protected void onDisabled() {
    }
}
