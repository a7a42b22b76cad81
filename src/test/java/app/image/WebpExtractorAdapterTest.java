package app.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import N2.I_2;
import N2.p_2;
import N2.q_2;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebpExtractorAdapterTest {

    /** Input over a byte array; reading moves the peek position along. */
    private static q_2 input(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        return new q_2() {
            int read;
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
                int n = Math.min(length, bytes.length - read);
                if (n <= 0) {
                    return -1;
                }
                System.arraycopy(bytes, read, target, offset, n);
                read += n;
                peek = read;
                return n;
            }
        };
    }

    @Test
    public void recognisesWebpAndReadsItAsOneSample() throws Exception {
        String webp = "RIFF\0\0\0\0WEBPVP8 data";
        WebpExtractorAdapter adapter = new WebpExtractorAdapter();
        q_2 in = input(webp);
        assertTrue(adapter.d(in));

        List<String> samples = new ArrayList<>();
        adapter.b((mimeType, data) -> samples.add(mimeType + ":" + new String(data, StandardCharsets.ISO_8859_1)));
        while (adapter.g(in, new I_2()) != p_2.RESULT_END_OF_INPUT) {
        }
        assertArrayEquals(new String[] {"image/webp:" + webp}, samples.toArray());
    }

    @Test
    public void rejectsOtherHeaders() throws Exception {
        assertFalse(new WebpExtractorAdapter().d(input("RIFF\0\0\0\0WAVEfmt ")));
        assertFalse(new WebpExtractorAdapter().d(input("FFIR")));
    }
}
