/*
 * Checks that FileKeyFunction built with true gives a key that changes with the file's
 * modification time, while one built with false keeps the same key.
 */
package cacheKeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.RequestOptions;

@RunWith(RobolectricTestRunner.class)
public class FileKeyFunctionTest {

    @Test
    public void keyFollowsModificationTimeOnlyWhenAsked() throws Exception {
        File file = File.createTempFile("art", ".jpg");
        file.deleteOnExit();
        // The two times set here differ by 60,000 ms, more than the whole-second rounding some
        // file systems apply to modification times.
        file.setLastModified(1000000000000L);
        CacheKeyFunction<File> plain = new FileKeyFunction(false);
        CacheKeyFunction<File> dated = new FileKeyFunction(true);
        RequestOptions options = new RequestOptions();
        String plainKey = plain.key(file, options);
        String datedKey = dated.key(file, options);

        file.setLastModified(1000000060000L);
        assertEquals(plainKey, plain.key(file, options));
        // Only the dated key changes.
        assertNotEquals(datedKey, dated.key(file, options));
    }
}
