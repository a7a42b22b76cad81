/*
 * Recognises a WebP stream by its header and passes the a, b and g calls unchanged to a wrapped
 * object built with the "image/webp" type, while release does nothing. d checks the first
 * four-byte value against the RIFF tag, steps over the size field, then checks the next four-byte
 * value against the WEBP tag, and returns true only when both match.
 */
package app.image;

import N2.I_2;
import N2.L_2;
import N2.p_2;
import N2.q_2;
import N2.r_2;

import java.io.IOException;

import l2.z_2;

public final class WebpExtractorAdapter implements p_2 {

    public final z_2 scratch;
    public final L_2 webpExtractor;

    public WebpExtractorAdapter() {
        this.scratch = new z_2(4);
        this.webpExtractor = new L_2(-1, -1, "image/webp");
    }

    @Override
    public void a(long position, long timeUs) {
        this.webpExtractor.a(position, timeUs);
    }

    @Override
    public void release() { }

    @Override
    public void b(r_2 output) {
        this.webpExtractor.b(output);
    }

    @Override
    public boolean d(q_2 input) throws IOException {
        // "RIFF" container tag
        this.scratch.P(4);
        input.u(this.scratch.e(), 0, 4);
        // A mismatch returns here, so the size field and the second tag are never read.
        if (this.scratch.I() != 1380533830) {
            return false;
        }

        // skip the 4-byte size field
        input.o(4);

        // "WEBP" form type
        this.scratch.P(4);
        input.u(this.scratch.e(), 0, 4);
        return this.scratch.I() == 1464156752;
    }

    @Override
    public int g(q_2 input, I_2 seekPosition) throws IOException {
        return this.webpExtractor.g(input, seekPosition);
    }
}
