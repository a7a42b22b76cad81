package com.apple.android.music.playback.queue;

import app.media.MediaItem;
import app.playback2.PlaybackEnvironment;

import reporting.ItemUpdate;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.ExecutorService;

/**
 * Base item: loadItems runs on the executor, and results reach the listener through a Handler on
 * the caller's looper.
 */
public abstract class AbstractPlaybackQueueItem implements Handler.Callback, PlaybackQueueItem {

    public static final String LOG_TAG = "b";

    private static final long serialVersionUID = 4L;
    public PlaybackEnvironment authProvider;
    /**
     * getState returns currentIndex. getCurrentIndex returns selectedIndex, which setPosition
     * writes. getPosition returns position, which setSelectedIndex writes.
     */
    public int currentIndex;

    public ExecutorService executor;

    public Handler handler;

    public PlaybackQueueItem.LoadListener listener;


    public PlaybackQueue queue;

    public int selectedIndex;
    public String title;
    public String subtitle;
    public String artworkUrl;
    public int sourceKind;
    public int position;


    /**
     * Starts with sourceKind -1, both indexes -1 and position 0.
     */
    public AbstractPlaybackQueueItem() {
        this(-1);
    }

    public int describeContents() {
        return 0;
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * An IOException from loadItems becomes message 2, so onLoadFailed runs on the handler's
     * looper. Other exceptions are not caught here.
     */
    public final class LoadTask implements Runnable {
        @Override
        public void run() {
            try {
                AbstractPlaybackQueueItem.this.loadItems();
            } catch (IOException exception) {
                AbstractPlaybackQueueItem.this.handler.obtainMessage(2, exception).sendToTarget();
            }
        }
    }



    /**
     * Returns 1 for media types 2, 3, 4, 6 and 7, else 0.
     */
    public static int toStreamFlag(int mediaType) {
        return (mediaType == 2 || mediaType == 3 || mediaType == 4 || mediaType == 6 || mediaType == 7) ? 1 : 0;
    }

    public AbstractPlaybackQueueItem(int sourceKind) {
        this.sourceKind = sourceKind;
        this.currentIndex = -1;
        this.selectedIndex = -1;
    }

    public int getCurrentIndex() {
        return this.selectedIndex;
    }


    public final void setPosition(int index) {
        this.selectedIndex = index;
    }

    public int getState() {
        return this.currentIndex;
    }

    public int getSourceKind() {
        return this.sourceKind;
    }

    /**
     * Messages 1 to 4 map to finished, failed, started and position changed, with arg1 carrying
     * the position. Returns false for other codes. Nothing is called once the listener is null.
     */
    public boolean handleMessage(Message message) {


        int what = message.what;

        if (what == 1) {
            PlaybackQueueItem.LoadListener callback = this.listener;
            if (callback != null) {
                callback.onLoadFinished(this);
            }
            return true;
        }

        if (what == 2) {
            LoadListener callback = this.listener;
            if (callback != null) {
                callback.onLoadFailed(this, (IOException) message.obj);
            }
            return true;
        }

        if (what == 3) {
            PlaybackQueueItem.LoadListener callback = this.listener;
            if (callback != null) {
                callback.onLoadStarted(this);
            }

            return true;
        }

        if (what == 4) {
            PlaybackQueueItem.LoadListener callback = this.listener;
            if (callback != null) {
                callback.onPositionChanged(this, message.arg1);
            }

            return true;
        } else {
            return false;
        }
    }



    public boolean isIndexValid(int index) {
        return true;
    }

    public boolean isRepeating() {
        return false;
    }

    /**
     * Clearing the listener drops callbacks for messages still queued.
     */
    public void onRelease(boolean purge) {
        this.listener = null;
    }

    /**
     * Order must match writeExternal, and the parcel methods use the same order.
     */
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        this.selectedIndex = objectInput.readInt();
        this.sourceKind = objectInput.readInt();
        this.position = objectInput.readInt();
        this.currentIndex = objectInput.readInt();
        this.title = (String) objectInput.readObject();
        this.subtitle = (String) objectInput.readObject();
        this.artworkUrl = (String) objectInput.readObject();
    }



    /**
     * Swaps 1 and 3, keeps 0, 2 and 4, and turns anything else into 0.
     */
    public static int toLoopMode(int mode) {
        if (mode != 0) {
            if (mode == 1) {
                mode = 3;
            } else if (mode != 2) {
                mode = mode != 3 ? mode != 4 ? 0 : 4 : 1;
            }
        }

        return mode;
    }

    public abstract void loadItems() throws IOException;


    public void setSelectedIndex(int position) {
        this.position = position;
    }

    /**
     * 3 gives 10, 4 gives 11, 5 or 6 gives 8, and anything else gives 1.
     */
    public static int toMediaType(int mediaType) {
        return mediaType == 3 ? 10 : mediaType == 4 ? 11 : (mediaType == 5 || mediaType == 6) ? 8 : 1;
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * The load state feeds the loop mode, so load state 1 gives 3. The item id is parsed only for
     * id type 1 and must then be numeric.
     */
    public void bindMetadata(ItemUpdate itemUpdate, int index) {
        MediaItem mediaItem = getItem(index);


        if (mediaItem != null) {

            int loadMode = getLoadState();
            itemUpdate.setTitle(this.title);
            itemUpdate.setItemDuration(mediaItem.getDuration());
            itemUpdate.setSubtitle(this.subtitle);
            itemUpdate.setArtworkUrl(this.artworkUrl);
            if (mediaItem.getKind() == 1) {
                itemUpdate.setItemCloudId(Long.parseLong(mediaItem.getId()));
            }
            itemUpdate.setContainerType(toLoopMode(loadMode));
            itemUpdate.setItemType(toMediaType(mediaItem.getType()));
            itemUpdate.setItemMediaType(toStreamFlag(mediaItem.getType()));
        }
    }

    /**
     * Fields are set before the task is submitted, because loadItems uses queue, authProvider,
     * executor and handler.
     */
    public void start(PlaybackQueue queue, PlaybackEnvironment environment, ExecutorService executorService, Handler handler, PlaybackQueueItem.LoadListener listener) {
        this.queue = queue;
        this.authProvider = environment;
        // A new Handler on the caller's looper with this as callback routes messages to
        // handleMessage on that thread.
        this.handler = new Handler(handler.getLooper(), this);
        this.listener = listener;
        this.executor = executorService;
        executorService.submit(new LoadTask());
    }

    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeInt(this.selectedIndex);
        objectOutput.writeInt(this.sourceKind);
        objectOutput.writeInt(this.position);
        objectOutput.writeInt(this.currentIndex);
        objectOutput.writeObject(this.title);
        objectOutput.writeObject(this.subtitle);
        objectOutput.writeObject(this.artworkUrl);
    }



    /**
     * Read order matches writeToParcel.
     */
    public AbstractPlaybackQueueItem(Parcel parcel) {
        this.selectedIndex = parcel.readInt();
        this.sourceKind = parcel.readInt();
        this.position = parcel.readInt();
        this.currentIndex = parcel.readInt();
        this.title = parcel.readString();
        this.subtitle = parcel.readString();
        this.artworkUrl = parcel.readString();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.selectedIndex);
        parcel.writeInt(this.sourceKind);
        parcel.writeInt(this.position);
        parcel.writeInt(this.currentIndex);
        parcel.writeString(this.title);
        parcel.writeString(this.subtitle);
        parcel.writeString(this.artworkUrl);
    }
}
