/*
 * Contract for one source of entries in a playback queue, which can be sent as a Parcel or written
 * through Externalizable. start begins an asynchronous load that reports through LoadListener,
 * getCount and getItem expose the loaded entries, and onRelease ends the item's life.
 */
package com.apple.android.music.playback.queue;

import app.media.MediaItem;
import app.playback2.PlaybackEnvironment;

import reporting.ItemUpdate;

import android.os.Handler;
import android.os.Parcelable;

import java.io.Externalizable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

public interface PlaybackQueueItem extends Parcelable, Externalizable {
    void bindMetadata(ItemUpdate itemUpdate, int index);

    int getItemId();

    MediaItem getItem(int index);

    int getDefaultShuffleMode();

    int getShuffleMode();

    int getStartIndex();

    boolean allowsInsertionType(int insertionType);

    boolean isInfinite();

    void onRelease(boolean purge);

    void setItemId(int itemId);

    void setDefaultShuffleMode(int mode);

    void start(PlaybackQueue queue, PlaybackEnvironment environment, ExecutorService executorService, Handler handler, LoadListener listener);

    /**
     * In AbstractPlaybackQueueItem these run on the handler's thread for messages 2, 1, 3 and 4
     * respectively.
     */
    public interface LoadListener {
        void onLoadFailed(PlaybackQueueItem item, IOException exception);

        void onLoadFinished(PlaybackQueueItem item);

        void onItemsAppended(PlaybackQueueItem item);

        void onEntryUpdated(PlaybackQueueItem item, int index);
    }

    int getContainerKind();

    int getCount();
}
