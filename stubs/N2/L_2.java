// Stand-in for the media engine's single-sample extractor (obfuscated N2.L_2): reads the whole
// input and hands it to the output as one sample of the given mime type.
package N2;

import java.io.IOException;
import java.util.Arrays;

public final class L_2 implements p_2 {
    private final int fileSignature;
    private final int fileSignatureLength;
    private final String sampleMimeType;
    private r_2 output;
    private byte[] sample = new byte[4096];
    private int size;
    private boolean ended;

    /** A signature length of -1 means the extractor has no signature and sniffs nothing. */
    public L_2(int fileSignature, int fileSignatureLength, String sampleMimeType) {
        this.fileSignature = fileSignature;
        this.fileSignatureLength = fileSignatureLength;
        this.sampleMimeType = sampleMimeType;
    }

    @Override
    public void a(long position, long timeUs) {
        this.size = 0;
        this.ended = false;
    }

    @Override
    public void b(r_2 output) {
        this.output = output;
    }

    @Override
    public boolean d(q_2 input) throws IOException {
        if (this.fileSignatureLength <= 0) {
            return false;
        }
        byte[] bytes = new byte[this.fileSignatureLength];
        input.u(bytes, 0, bytes.length);
        long value = 0;
        for (byte b : bytes) {
            value = value << 8 | (b & 0xFF);
        }
        return value == (this.fileSignature & 0xFFFFFFFFL);
    }

    @Override
    public int g(q_2 input, I_2 seekPosition) throws IOException {
        if (this.ended) {
            return RESULT_END_OF_INPUT;
        }
        if (this.size == this.sample.length) {
            this.sample = Arrays.copyOf(this.sample, this.size * 2);
        }
        int read = input.read(this.sample, this.size, this.sample.length - this.size);
        if (read != -1) {
            this.size += read;
            return RESULT_CONTINUE;
        }
        this.ended = true;
        this.output.sample(this.sampleMimeType, Arrays.copyOf(this.sample, this.size));
        return RESULT_END_OF_INPUT;
    }

    @Override
    public void release() {
    }
}
