// Stand-in for the media engine's extractor input (obfuscated N2.q_2): bytes read in order, with a
// peek position that runs ahead of the read position.
package N2;

import java.io.IOException;

public interface q_2 {
    /** Peeks length bytes into target from the peek position, and moves the peek position on. */
    void u(byte[] target, int offset, int length) throws IOException;

    /** Moves the peek position on by length bytes. */
    void o(int length) throws IOException;

    /** Reads up to length bytes from the read position; -1 at the end of the input. */
    int read(byte[] target, int offset, int length) throws IOException;
}
