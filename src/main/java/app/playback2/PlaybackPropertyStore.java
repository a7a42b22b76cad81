/*
 * Keeps a single resume position in an AtomicFile named "properties" in the player cache
 * directory. savePosition replaces the whole file, so only the most recently saved id is
 * remembered. loadPosition returns -1 when the file is missing, the version isn't 1, the id
 * differs or the save is too old.
 */
package app.playback2;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class PlaybackPropertyStore {

    // File layout: format version (1), id, position, save time in ms.
    public static long loadPosition(PlaybackEnvironment environment, long id) {
        long position = -1;
        // -1 is the no-id marker and is returned without touching the file.
        if(id == -1) {
            return -1;
        }

        File dir = environment.getPlayerCacheDir();
        // A directory that is missing or not writable is treated as having nothing saved.
        if(dir == null || !dir.canWrite()) {
            return -1;
        }

        AtomicFile file = new AtomicFile(new File(dir, "properties"));
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(file.openRead());
            if (in.readInt() == 1) {
                long savedId = in.readLong();
                if(savedId != id) {
                    String.format("invalid id: %d", savedId);
                } else {
                    position = in.readLong();
                    long timestamp = in.readLong();
                    long now = System.currentTimeMillis();

                    // saved positions expire after 12 hours
                    if (now - timestamp > 43200000) {
                        position = -1;
                    }
                }
            }
        } catch (IOException e) {
            // missing or unreadable file: no saved position
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        return position;
    }

    public static void savePosition(PlaybackEnvironment environment, long id, long position) {
        File dir = environment.getPlayerCacheDir();
        if(dir == null || !dir.canWrite()) {
            return;
        }

        AtomicFile file = new AtomicFile(new File(dir, "properties"));
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            ObjectOutputStream writer = new ObjectOutputStream(out);
            writer.writeInt(1);
            writer.writeLong(id);
            writer.writeLong(position);
            writer.writeLong(System.currentTimeMillis());
            // ObjectOutputStream buffers its data, so it must be flushed before finishWrite
            // commits and closes the underlying stream, or the file would lack the written values.
            writer.flush();
            file.finishWrite(out);
        } catch(IOException ignored) {
            file.failWrite(out);
        }
    }

}
