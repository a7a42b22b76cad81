/*
 * Base for queue items that load their entries in the background and report to a listener on a
 * chosen thread. start stores the queue, environment, executor and listener, wraps the caller's
 * looper in a Handler whose callback is this object, and then submits LoadTask, which runs the
 * subclass's loadItems on the executor. Progress and failure travel as messages 1 to 4 through
 * that handler to handleMessage, which forwards them to the listener until onRelease clears it.
 * Seven base fields are written and read in one fixed order for both Parcel and Externalizable,
 * and bindMetadata maps item and container codes into an ItemUpdate.
 */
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
 * As the Handler.Callback, this object receives the messages posted from the loader thread, and
 * handleMessage runs on the looper that start was given.
 */
public abstract class AbstractPlaybackQueueItem implements Handler.Callback, PlaybackQueueItem {

    public static final String LOG_TAG = "b";

    private static final long serialVersionUID = 4L;
    /**
     * Null until start runs. Subclasses read it while loading, for example for the user agent and
     * session id.
     */
    public PlaybackEnvironment environment;
    /**
     * getStartIndex returns startIndex. getItemId returns itemId, which setItemId writes.
     * getDefaultShuffleMode returns defaultShuffleMode, which setDefaultShuffleMode writes.
     */
    public int startIndex;

    /**
     * Set by start. Subclasses can submit follow-up work on it after the first load.
     */
    public ExecutorService executor;

    /**
     * Built in start from the caller's handler looper, so sends from the executor thread are
     * handled on that looper's thread.
     */
    public Handler handler;

    /**
     * Set by start and cleared by onRelease. handleMessage checks it for null on every message.
     */
    public PlaybackQueueItem.LoadListener listener;


    /**
     * Null until start, so code that needs the queue before start has to guard against null, as
     * onRelease in the catalog provider does.
     */
    public PlaybackQueue queue;

    /**
     * Stays -1 until setItemId assigns one.
     */
    public int itemId;
    public String title;
    public String subtitle;
    public String artworkUrl;
    /**
     * Passed to the int constructor, which the no-arg constructor calls with -1.
     */
    public int shuffleMode;
    public int defaultShuffleMode;


    /**
     * Starts with shuffleMode -1, item id and start index -1 and defaultShuffleMode 0.
     */
    public AbstractPlaybackQueueItem() {
        this(-1);
    }

    public int describeContents() {
        return 0;
    }

    public int getDefaultShuffleMode() {
        return this.defaultShuffleMode;
    }

    /**
     * Posting the IOException as message 2 moves onLoadFailed onto the handler's thread instead of
     * calling it from the worker thread.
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
     * Media types 2, 3, 4, 6 and 7 give 1, and any other value gives 0. For example, 5 gives 0 and
     * 6 gives 1.
     */
    public static int toItemMediaType(int mediaType) {
        return (mediaType == 2 || mediaType == 3 || mediaType == 4 || mediaType == 6 || mediaType == 7) ? 1 : 0;
    }

    /**
     * defaultShuffleMode keeps its field default of 0. Start index and item id are both set to -1.
     */
    public AbstractPlaybackQueueItem(int shuffleMode) {
        this.shuffleMode = shuffleMode;
        this.startIndex = -1;
        this.itemId = -1;
    }

    public int getItemId() {
        return this.itemId;
    }


    public final void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public int getShuffleMode() {
        return this.shuffleMode;
    }

    /**
     * Messages 1 to 4 map to finished, failed, items appended and entry updated, with arg1 the
     * entry's index. Returns false for other codes. Nothing is called once the listener is null.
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
                callback.onItemsAppended(this);
            }

            return true;
        }

        if (what == 4) {
            PlaybackQueueItem.LoadListener callback = this.listener;
            if (callback != null) {
                callback.onEntryUpdated(this, message.arg1);
            }

            return true;
        } else {
            return false;
        }
    }



    /**
     * Default that accepts every insertion type. Subclasses may narrow it.
     */
    public boolean allowsInsertionType(int insertionType) {
        return true;
    }

    public boolean isInfinite() {
        return false;
    }

    /**
     * The base class only drops the listener, so later messages reach nobody. Subclasses call this
     * first and then free their own resources.
     */
    public void onRelease(boolean purge) {
        this.listener = null;
    }

    /**
     * Reads four ints and then three strings, in the same order that writeExternal writes them.
     * Changing one side without the other corrupts restored items.
     */
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        this.itemId = objectInput.readInt();
        this.shuffleMode = objectInput.readInt();
        this.defaultShuffleMode = objectInput.readInt();
        this.startIndex = objectInput.readInt();
        this.title = (String) objectInput.readObject();
        this.subtitle = (String) objectInput.readObject();
        this.artworkUrl = (String) objectInput.readObject();
    }



    /**
     * Maps 0 to 0, 1 to 3, 2 to 2, 3 to 1 and 4 to 4, and any other value to 0. For example, 3
     * fails the 0, 1 and 2 checks, so the ternary gives 1.
     */
    public static int toContainerType(int mode) {
        if (mode != 0) {
            if (mode == 1) {
                mode = 3;
            } else if (mode != 2) {
                mode = mode != 3 ? mode != 4 ? 0 : 4 : 1;
            }
        }

        return mode;
    }

    /**
     * Runs on the executor thread through LoadTask. Implementations report by sending messages 1,
     * 3 or 4 to handler, and a thrown IOException becomes message 2.
     */
    public abstract void loadItems() throws IOException;


    public void setDefaultShuffleMode(int mode) {
        this.defaultShuffleMode = mode;
    }

    /**
     * Media type 3 gives 10, 4 gives 11, 5 or 6 gives 8, and anything else gives 1.
     */
    public static int toItemType(int mediaType) {
        return mediaType == 3 ? 10 : mediaType == 4 ? 11 : (mediaType == 5 || mediaType == 6) ? 8 : 1;
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * The container kind feeds the container type, so container kind 1 gives 3. The item id is
     * parsed only for id type 1 and must then be numeric.
     */
    public void bindMetadata(ItemUpdate itemUpdate, int index) {
        // An index with no item leaves itemUpdate untouched. Title, subtitle and artwork come from
        // this queue item, not from the media item, so every index reports the same ones.
        MediaItem mediaItem = getItem(index);


        if (mediaItem != null) {

            int containerKind = getContainerKind();
            itemUpdate.setTitle(this.title);
            itemUpdate.setItemDuration(mediaItem.getDuration());
            itemUpdate.setSubtitle(this.subtitle);
            itemUpdate.setArtworkUrl(this.artworkUrl);
            if (mediaItem.getKind() == 1) {
                itemUpdate.setItemCloudId(Long.parseLong(mediaItem.getId()));
            }
            itemUpdate.setContainerType(toContainerType(containerKind));
            itemUpdate.setItemType(toItemType(mediaItem.getType()));
            itemUpdate.setItemMediaType(toItemMediaType(mediaItem.getType()));
        }
    }

    /**
     * Fields are set before the task is submitted, because loadItems uses queue, environment,
     * executor and handler.
     */
    public void start(PlaybackQueue queue, PlaybackEnvironment environment, ExecutorService executorService, Handler handler, PlaybackQueueItem.LoadListener listener) {
        this.queue = queue;
        this.environment = environment;
        // The caller's handler supplies only the looper. Messages are routed to this object's
        // handleMessage rather than to that handler's own callback.
        this.handler = new Handler(handler.getLooper(), this);
        this.listener = listener;
        this.executor = executorService;
        // Submitted last, so loadItems sees every field already assigned.
        executorService.submit(new LoadTask());
    }

    /**
     * Same field order as readExternal and writeToParcel.
     */
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeInt(this.itemId);
        objectOutput.writeInt(this.shuffleMode);
        objectOutput.writeInt(this.defaultShuffleMode);
        objectOutput.writeInt(this.startIndex);
        objectOutput.writeObject(this.title);
        objectOutput.writeObject(this.subtitle);
        objectOutput.writeObject(this.artworkUrl);
    }



    /**
     * Reads in the same order as writeToParcel. Subclass constructors read their own fields after
     * this returns.
     */
    public AbstractPlaybackQueueItem(Parcel parcel) {
        this.itemId = parcel.readInt();
        this.shuffleMode = parcel.readInt();
        this.defaultShuffleMode = parcel.readInt();
        this.startIndex = parcel.readInt();
        this.title = parcel.readString();
        this.subtitle = parcel.readString();
        this.artworkUrl = parcel.readString();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.itemId);
        parcel.writeInt(this.shuffleMode);
        parcel.writeInt(this.defaultShuffleMode);
        parcel.writeInt(this.startIndex);
        parcel.writeString(this.title);
        parcel.writeString(this.subtitle);
        parcel.writeString(this.artworkUrl);
    }
}
