// Stand-in for the media engine's extractor interface (obfuscated N2.p_2).
package N2;

import java.io.IOException;

public interface p_2 {
    /** g's results: more to read, or the input is done. */
    int RESULT_CONTINUE = 0;
    int RESULT_END_OF_INPUT = -1;

    /** Seek: reading starts again at position. */
    void a(long position, long timeUs);

    /** Init: the output that receives the samples. */
    void b(r_2 output);

    /** Sniff: whether this extractor reads the input; peeks only. */
    boolean d(q_2 input) throws IOException;

    /** Reads some of the input; RESULT_CONTINUE or RESULT_END_OF_INPUT. */
    int g(q_2 input, I_2 seekPosition) throws IOException;

    void release();
}
