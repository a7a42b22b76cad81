/*
 * Checks that a position saved through PlaybackPropertyStore loads back only for the same id, and
 * only while the stored record is under 12 hours old; every other case gives -1.
 */
package app.playback2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackPropertyStoreTest {
    private final PlaybackEnvironment env
            = EnvironmentFactory.createEnvironment(RuntimeEnvironment.getApplication());

    @Test
    public void savedPositionLoadsForItsId() {
        PlaybackPropertyStore.savePosition(env, 7, 1234);
        assertEquals(1234, PlaybackPropertyStore.loadPosition(env, 7));
    }

    @Test
    public void otherIdOrRecordOlderThan12HoursGivesMinusOne() throws Exception {
        PlaybackPropertyStore.savePosition(env, 7, 1234);
        // A different id gets -1 even though a record exists.
        assertEquals(-1, PlaybackPropertyStore.loadPosition(env, 8));

        // The save time is the file's last long: move it 13 hours back.
        try (RandomAccessFile file = new RandomAccessFile(
                new File(env.getPlayerCacheDir(), "properties"), "rw")) {
            // A long takes 8 bytes, so length - 8 is where the last one starts.
            file.seek(file.length() - 8);
            long saved = file.readLong();
            // readLong moved the pointer to the end, so it seeks back before overwriting.
            file.seek(file.length() - 8);
            // 13 * 3600 * 1000 = 46,800,000 ms, an hour past the 12-hour limit.
            file.writeLong(saved - 13 * 3600 * 1000L);
        }
        assertEquals(-1, PlaybackPropertyStore.loadPosition(env, 7));
    }
}
