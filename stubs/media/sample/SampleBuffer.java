// Stand-in for the media engine's sample buffer.
package media.sample;

import java.nio.ByteBuffer;

/**
 * One sample: its bytes are data[0, position()). Replacement mode 0 gives no data buffer (format reads
 * only), 1 a heap buffer, 2 a direct buffer.
 */
public class SampleBuffer {
    public static final int FLAG_END_OF_STREAM = 4;
    public static final int FLAG_DECODE_ONLY = 0x80000000;

    public final CryptoInfo cryptoInfo = new CryptoInfo();
    public ByteBuffer data;
    public long timeUs;
    public int flags;
    private final int replacementMode;

    public SampleBuffer(int replacementMode) {
        this.replacementMode = replacementMode;
    }

    /** Makes room for length more bytes, keeping those already written. */
    public void ensureSpaceForWrite(int length) {
        int position = this.data == null ? 0 : this.data.position();
        if (this.data != null && this.data.capacity() - position >= length) {
            return;
        }
        if (this.replacementMode == 0) {
            throw new IllegalStateException("Buffer too small (" + (position + length) + " bytes needed)");
        }
        ByteBuffer grown = this.replacementMode == 2
            ? ByteBuffer.allocateDirect(position + length) : ByteBuffer.allocate(position + length);
        if (this.data != null) {
            this.data.flip();
            grown.put(this.data);
        }
        this.data = grown;
    }

    public boolean isEndOfStream() {
        return (this.flags & FLAG_END_OF_STREAM) != 0;
    }

    public boolean isDecodeOnly() {
        return (this.flags & FLAG_DECODE_ONLY) != 0;
    }

    public void clear() {
        this.flags = 0;
        if (this.data != null) {
            this.data.clear();
        }
    }
}
