/*
 * Checks that WebpExtractorAdapter.d accepts a RIFF header followed by WEBP and rejects others.
 * The input helper serves the string's bytes through a peek cursor: u copies and advances, o only
 * advances, and read throws, so any call to read fails the test.
 */
package app.image;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import N2.q_2;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebpExtractorAdapterTest {

    /** Input over a byte array that is only peeked at. */
    private static q_2 input(String text) {
        // ISO-8859-1 turns each char into one byte, so "\0" yields a zero byte.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        return new q_2() {
            int peek;

            @Override
            public void u(byte[] target, int offset, int length) throws EOFException {
                if (peek + length > bytes.length) {
                    throw new EOFException();
                }
                System.arraycopy(bytes, peek, target, offset, length);
                peek += length;
            }

            @Override
            public void o(int length) {
                peek += length;
            }

            @Override
            public int read(byte[] target, int offset, int length) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Test
    public void recognisesWebpAndRejectsOtherHeaders() throws Exception {
        assertTrue(new WebpExtractorAdapter().d(input("RIFF\0\0\0\0WEBPVP8 data")));
        assertFalse(new WebpExtractorAdapter().d(input("RIFF\0\0\0\0WAVEfmt ")));
        // Only four bytes: asking u for more throws EOFException, so d must return false without
        // that exception escaping.
        assertFalse(new WebpExtractorAdapter().d(input("FFIR")));
    }
}
