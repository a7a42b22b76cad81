// Stand-in for the OpenSL ES device sink: nothing is decoded or played; a device thread consumes the written
// samples in real time while playing and calls back as the native sink does.
package media.audio;

import audio.decoder.AudioSink;
import audio.decoder.RendererListener;

import com.apple.android.music.renderer.javanative.SVError;
import com.apple.android.music.renderer.javanative.SVOpenSLESEngine$SVOpenSLESEnginePtr;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Each written sample is consumed when the device clock reaches its time: updatePlaybackPosition(timeUs),
 * then releaseBuffer(slot); after the draining sample, markEndOfStream. The device clock starts at the
 * first queued sample's time and runs with the wall clock. seek releases every held slot; reset drops them
 * without callbacks. Callbacks are made under this sink's lock, so none follows reset. Nothing is decoded,
 * so codec data and configuration are accepted and not kept.
 */
public final class OpenSLESAudioSink implements AudioSink {
    private static final SVError OK = new SVError(0, null);

    private final SVOpenSLESEngine$SVOpenSLESEnginePtr engine;
    /** Written samples in order: {slot, timeUs, draining 1/0}. */
    private final ArrayDeque<long[]> written = new ArrayDeque<>();
    private RendererListener listener;
    private int bufferState;
    private boolean playing;
    private Thread device;
    private long clockBaseUs = -1;
    private long clockStartUs;
    private long reportedUs;

    public OpenSLESAudioSink(SVOpenSLESEngine$SVOpenSLESEnginePtr engine) {
        this.engine = engine;
    }

    @Override
    public synchronized void setListener(RendererListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized SVError primeBuffer(ByteBuffer codecData, int channelCount, int sampleRate) {
        this.bufferState = 1;
        return OK;
    }

    @Override
    public int writeBuffer(ByteBuffer codecData, int channelCount, int sampleRate, long seekTime) {
        return 0;
    }

    @Override
    public void setCodecConfig(int cryptoMode, byte[] key, byte[] iv) {
    }

    @Override
    public synchronized int getBufferState() {
        return this.bufferState;
    }

    @Override
    public synchronized int writeSample(int sampleIdx, long timeUs, long sequenceNumber, ByteBuffer sampleBuffer,
                                        boolean draining) {
        this.written.add(new long[]{sampleIdx, timeUs, draining ? 1 : 0});
        return sampleBuffer.position();
    }

    @Override
    public synchronized boolean hasPendingOutput() {
        return !this.written.isEmpty();
    }

    @Override
    public synchronized SVError play() {
        this.playing = true;
        this.clockBaseUs = -1;
        if (this.device == null) {
            this.device = new Thread(this::run, "OpenSLESAudioSink");
            this.device.setDaemon(true);
            this.device.start();
        }
        return OK;
    }

    @Override
    public synchronized SVError pause() {
        this.playing = false;
        return OK;
    }

    @Override
    public synchronized SVError seek(long timeUs) {
        while (!this.written.isEmpty()) {
            this.listener.releaseBuffer((int) this.written.poll()[0]);
        }
        this.clockBaseUs = -1;
        this.reportedUs = timeUs;
        return OK;
    }

    @Override
    public synchronized SVError reset() {
        this.written.clear();
        this.playing = false;
        this.bufferState = 0;
        this.reportedUs = 0;
        return OK;
    }

    @Override
    public void setVolume(float volume) {
    }

    private void run() {
        while (true) {
            synchronized (this) {
                if (!this.playing) {
                    this.device = null;
                    return;
                }
                this.consume(System.nanoTime() / 1000);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void consume(long nowUs) {
        long[] head = this.written.peek();
        if (head == null) {
            this.clockBaseUs = -1;
            return;
        }
        if (this.clockBaseUs < 0) {
            this.clockBaseUs = head[1];
            this.clockStartUs = nowUs;
        }
        long clockUs = this.clockBaseUs + nowUs - this.clockStartUs;
        while ((head = this.written.peek()) != null && head[1] <= clockUs) {
            this.written.poll();
            if (head[1] >= this.reportedUs) {
                this.reportedUs = head[1];
                this.listener.updatePlaybackPosition(head[1]);
            }
            this.listener.releaseBuffer((int) head[0]);
            if (head[2] == 1 && this.written.isEmpty()) {
                this.listener.markEndOfStream();
            }
        }
    }
}
