package loader;

import app.playback2.PlaybackEnvironment;

import com.apple.android.music.playback.queue.PlaybackQueueManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves the queue and its playback state in the environment's queue directory and reads them
 * back at start-up. Runs on the queue manager's handler thread.
 */
public final class QueueLoader {
    private final PlaybackEnvironment environment;
    private final PlaybackQueueManager manager;

    public QueueLoader(PlaybackEnvironment environment, PlaybackQueueManager manager) {
        this.environment = environment;
        this.manager = manager;
    }

    /**
     * Restores the saved queue and state; without them, or when they cannot be read, the manager
     * starts empty.
     */
    public void restore() {
        try (ObjectInputStream queue = new ObjectInputStream(new FileInputStream(file("queue")));
             ObjectInputStream state = new ObjectInputStream(new FileInputStream(file("state")))) {
            this.manager.readQueue(queue);
            this.manager.readPlaybackState(state);
        } catch (Exception e) {
            this.manager.onRestoreFailed(e);
            return;
        }
        this.manager.restoreItems();
    }

    /**
     * Saves the playback state: current index, repeat and shuffle mode.
     */
    public void saveState() {
        save("state", this.manager::writePlaybackState);
    }

    /**
     * Saves the queue's order and items.
     */
    public void saveQueue() {
        save("queue", this.manager::writeQueue);
    }

    /**
     * Writes a new file next to the saved one and swaps it in only when writing succeeded, so a
     * failed write (writeQueue fails while no item is current) keeps the last good copy.
     */
    private void save(String name, Part part) {
        File temp = null;
        try {
            File target = file(name);
            temp = new File(target.getPath() + ".tmp");
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
                part.write(out);
            }
            temp.renameTo(target);
        } catch (IOException | RuntimeException e) {
            if (temp != null) {
                temp.delete();
            }
        }
    }

    private File file(String name) throws IOException {
        File dir = this.environment.getQueueDir();
        if (dir == null) {
            throw new IOException("No queue directory");
        }
        return new File(dir, name);
    }

    private interface Part {
        void write(ObjectOutputStream out) throws IOException;
    }
}
