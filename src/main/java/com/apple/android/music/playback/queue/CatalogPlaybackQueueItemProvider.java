/*
 * Loads a fixed list of catalog ids for playback, either from local storage or from the catalog
 * web API. loadItems first asks CatalogQuery for stored rows. If there are none, it fetches the
 * ids for the user's store front, parses the reply into item groups and keeps the items in
 * pendingItems, then schedules RefreshTask to store them and swap in a cursor. getCount and
 * getItem read the cursor when it exists and otherwise fall back to pendingItems, both under this
 * object's lock, so readers see either the list or the cursor. itemIds, albumType and songType are
 * serialized after the base fields.
 */
package com.apple.android.music.playback.queue;

import app.media.ItemGroup;
import app.media.MediaItem;
import app.media.MediaItemTable;
import app.media.MediaParseException;

import catalog.ItemMapParser;
import catalog.StoreFrontResolver;

import reporting.ItemUpdate;

import storage.CatalogQuery;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CatalogPlaybackQueueItemProvider extends AbstractPlaybackQueueItem {
    private static final long serialVersionUID = 1;
    /**
     * Rebuilds providers through the Parcel constructor, which reads the base fields before the
     * ids and types.
     */
    public static final Parcelable.Creator<CatalogPlaybackQueueItemProvider> CREATOR = new Parcelable.Creator<CatalogPlaybackQueueItemProvider>() {
        @Override
        public CatalogPlaybackQueueItemProvider createFromParcel(Parcel parcel) {
            return new CatalogPlaybackQueueItemProvider(parcel);
        }

        @Override
        public CatalogPlaybackQueueItemProvider[] newArray(int size) {
            return new CatalogPlaybackQueueItemProvider[size];
        }
    };
    /**
     * Written on the executor thread and read from others, hence volatile. Closed by onRelease.
     */
    public volatile Cursor cursor;

    public volatile String containerId;
    /**
     * Items fetched from the network but not yet stored. refreshItems sets this back to null once
     * storage holds them.
     */
    public volatile List<MediaItem> pendingItems;

    /**
     * The base address can be replaced through the catalog.url system property.
     */
    public static final Uri CATALOG_URL = Uri.parse(System.getProperty("catalog.url", "https://api.music.apple.com/v1/catalog/"));
    /**
     * 1 selects the albums path and 2 the playlists path. Any nonzero value wins over songType.
     */
    public int albumType;
    public String[] itemIds;
    /**
     * Comes from the fetched group only when one id is loaded, and stays 0 for several ids. Value
     * 2 makes bindMetadata send containerId as a key instead of a number.
     */
    public volatile int containerKind;

    /**
     * 1 selects the songs path and 2 the music-videos path, used only when albumType is 0.
     */
    public int songType;

    /**
     * Externalizable needs a public no-arg constructor. readExternal then fills the fields.
     */
    public CatalogPlaybackQueueItemProvider() {
    }

    /**
     * albums and songs each reset the other type to 0, so the last of the two calls decides what
     * is fetched.
     */
    public static final class Builder {
        public String[] itemIds;
        public int shuffleMode = -1;
        public int defaultShuffleMode = 0;
        public int albumType;
        public int songType;

        public PlaybackQueueItem build() {
            return new CatalogPlaybackQueueItemProvider(this);
        }

        public Builder albums(int type, String... ids) {
            this.albumType = type;
            this.songType = 0;
            this.itemIds = ids;
            return this;
        }

        public Builder songs(int type, String... ids) {
            this.albumType = 0;
            this.songType = type;
            this.itemIds = ids;
            return this;
        }

        /**
         * Despite its name, this sets the shuffleMode that the provider starts with.
         */
        public Builder setSourceKind(int shuffleMode) {
            this.shuffleMode = shuffleMode;
            return this;
        }
    }

    /**
     * Reads the array length first so the array can be sized before readStringArray fills it.
     */
    public CatalogPlaybackQueueItemProvider(Parcel parcel) {
        super(parcel);
        this.itemIds = new String[parcel.readInt()];
        parcel.readStringArray(this.itemIds);
        this.albumType = parcel.readInt();
        this.songType = parcel.readInt();
    }

    /**
     * Builds base/storeFront/resource?ids=..., sets 10-second connect and read timeouts, a user
     * agent and a bearer session header, and connects before returning. For example, ids {"1","2"}
     * with albumType 1 give .../storeFront/albums?ids=1,2. With albumType 0 and songType 0, no
     * resource segment is appended.
     */
    public final HttpURLConnection openConnection(String storeFront) throws IOException {
        StringBuilder ids = new StringBuilder();
        // Joins the ids with commas and no trailing comma, so {"a"} gives "a" and {"a","b"} gives
        // "a,b".
        for (int i = 0; i < this.itemIds.length; i++) {
            ids.append(this.itemIds[i]);
            if (i < this.itemIds.length - 1) {
                ids.append(',');
            }
        }

        Uri.Builder uriBuilder = CATALOG_URL.buildUpon();
        uriBuilder.appendPath(storeFront);
        // A container type takes precedence over the song type when choosing the resource path.
        if (this.albumType != 0) {
            if (this.albumType == 1) {
                uriBuilder.appendPath("albums");
            } else if (this.albumType == 2) {
                uriBuilder.appendPath("playlists");
            }
        } else {
            if (this.songType == 1) {
                uriBuilder.appendPath("songs");
            } else if (this.songType == 2) {
                uriBuilder.appendPath("music-videos");
            }
        }
        uriBuilder.appendQueryParameter("ids", ids.toString());

        HttpURLConnection connection = (HttpURLConnection) new URL(uriBuilder.build().toString()).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("User-Agent", this.environment.getUserAgent());
        connection.addRequestProperty("Authorization", "Bearer " + this.environment.getSessionId());
        connection.connect();
        return connection;
    }

    /**
     * Accepts null and swallows anything disconnect throws, so cleanup never replaces the
     * exception being handled.
     */
    public final void closeQuietly(HttpURLConnection connection) {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Runs on the executor via RefreshTask. The cursor swap and the clearing of pendingItems
     * happen together under the lock and only after a nonzero insert. If insert returns 0, items
     * keep being served from memory.
     */
    public void refreshItems() {
        List<MediaItem> list = this.pendingItems;
        if (list != null && !list.isEmpty()) {
            CatalogQuery catalogQuery = new CatalogQuery(this.queue);
            if (catalogQuery.insert(this, this.pendingItems) != 0) {
                synchronized (this) {
                    this.cursor = catalogQuery.query(this);
                    this.pendingItems = null;
                }
            }
        }
    }

    public String getContainerId() {
        return this.containerId;
    }

    public int getCount() {
        // The cursor count wins, then the size of pendingItems, else 0 before anything has loaded.
        synchronized (this) {
            Cursor cursor = this.cursor;
            if (cursor == null) {
                List<MediaItem> list = this.pendingItems;
                if (list != null) {
                    return list.size();
                }
                return 0;
            }
            return cursor.getCount();
        }
    }

    public int getContainerKind() {
        return this.containerKind;
    }

    @Override
    public MediaItem getItem(int index) {
        // The lock keeps moveToPosition and the row read together, because the cursor is shared.
        // Index 5 on a 3-row cursor skips the cursor and tries pendingItems, which is null after a
        // refresh, so it returns null.
        synchronized (this) {
            Cursor cursor = this.cursor;
            if (cursor != null && index >= 0 && index < cursor.getCount()) {
                Cursor cursor2 = this.cursor;
                cursor2.moveToPosition(index);
                return MediaItemTable.fromCursor(cursor2);
            }

            List<MediaItem> list = this.pendingItems;
            if (list == null || index < 0 || index >= list.size()) {
                return null;
            }
            return pendingItems.get(index);

        }
    }

    @Override
    public void loadItems() throws IOException {

        HttpURLConnection connection;
        int responseCode;

        // Empty ids fail before any query. LoadTask turns the IOException into a failure message.
        if (this.itemIds == null || this.itemIds.length == 0) {
            throw new IOException(new IllegalArgumentException("Subscription item ids cannot be empty"));
        }

        // Stored rows skip the network completely, and the method then only sends the finished
        // message.
        this.cursor = new CatalogQuery(this.queue).query(this);
        if (this.cursor.getCount() == 0) {
            // Nothing stored locally yet, so fetch the items from the catalog.
            this.cursor.close();
            this.cursor = null;

            if (!this.environment.isNetworkAvailable()) {
                throw new MediaParseException("Network is unreachable with current settings");
            }

            String storeFront = StoreFrontResolver.resolve(this.environment);

            if (storeFront == null) {
                throw new IOException(new IllegalStateException("User store front identifier cannot be null"));
            } else {
                connection = null;
                try {
                    connection = openConnection(storeFront);
                    // A failure to connect or to read the status closes the connection and
                    // rethrows.
                    responseCode = connection.getResponseCode();
                } catch (IOException e) {
                    closeQuietly(connection);
                    throw e;
                }

                // Any status outside 200 to 299 closes the connection and fails with an
                // IOException that carries no message.
                if (responseCode < 200 || responseCode > 299) {
                    closeQuietly(connection);
                    throw new IOException();
                } else {
                    Map<String, ItemGroup> map = Collections.emptyMap();

                    InputStream stream = null;
                    try {
                        stream = connection.getInputStream();
                        map = ItemMapParser.parse(stream);
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException ignored) {
                            }
                        }
                        closeQuietly(connection);
                    }

                    // A single id also supplies the container kind and id, and if it is missing
                    // from the response nothing is set. With several ids, items are concatenated
                    // in id order and missing ids are skipped.
                    if (this.itemIds.length == 1) {
                        ItemGroup group = map.get(this.itemIds[0]);
                        if (group != null) {
                            this.containerKind = group.getKind();

                            this.containerId = group.getId();
                            this.pendingItems = group.getItems();
                        }
                    } else {
                        this.containerKind = 0;
                        this.containerId = null;
                        this.pendingItems = new ArrayList<MediaItem>(this.itemIds.length);
                        for (String itemId : this.itemIds) {
                            ItemGroup group = map.get(itemId);
                            if (group != null) {
                                this.pendingItems.addAll(group.getItems());
                            }
                        }
                    }
                }
            }

            // The refresh is scheduled only when something was fetched. Until it runs, getItem
            // serves pendingItems.
            if (this.pendingItems != null && !this.pendingItems.isEmpty()) {
                this.executor.submit(new RefreshTask());
            }
        }
        // Message 1 reaches the listener as load finished on the handler's thread, whether the
        // items came from storage or from the network.
        this.handler.sendEmptyMessage(1);
    }

    @Override
    public void bindMetadata(ItemUpdate itemUpdate, int index) {
        super.bindMetadata(itemUpdate, index);
        MediaItem mediaItem = getItem(index);
        if (mediaItem != null) {
            String containerId = getContainerId();
            // With containerKind 2 the container id is sent as a key. Otherwise it must be numeric,
            // because Long.parseLong throws on anything else.
            if (this.containerKind != 2) {
                if (containerId != null) {
                    itemUpdate.setContainerAdamId(Long.parseLong(containerId));
                }
            } else {
                itemUpdate.setPlaylistGlobalId(containerId);
            }
            String catalogId = mediaItem.getStoreId();
            if (catalogId != null) {
                itemUpdate.setItemSubscriptionId(Long.parseLong(catalogId));
            }
        }
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // Base fields come first, then the ids array and the two types, matching writeExternal.
        super.readExternal(objectInput);
        this.itemIds = (String[]) objectInput.readObject();
        this.albumType = objectInput.readInt();
        this.songType = objectInput.readInt();
    }



    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // The length is written first so the Parcel constructor can allocate the array.
        parcel.writeInt(this.itemIds.length);
        parcel.writeStringArray(this.itemIds);
        parcel.writeInt(this.albumType);
        parcel.writeInt(this.songType);
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        super.writeExternal(objectOutput);
        objectOutput.writeObject(this.itemIds);
        objectOutput.writeInt(this.albumType);
        objectOutput.writeInt(this.songType);
    }


    /**
     * The implicit super constructor sets shuffleMode to -1, and the builder's value then replaces
     * it.
     */
    public CatalogPlaybackQueueItemProvider(Builder builder) {
        this.itemIds = builder.itemIds;
        this.albumType = builder.albumType;
        this.songType = builder.songType;
        this.defaultShuffleMode = builder.defaultShuffleMode;
        this.shuffleMode = builder.shuffleMode;
    }



    @Override
    public void onRelease(boolean purge) {
        // The listener is dropped first, then the cursor is closed. With purge, stored rows for
        // this provider are deleted, but only once start has supplied a queue.
        super.onRelease(purge);
        Cursor cursor = this.cursor;
        if (cursor != null) {
            cursor.close();
        }
        if (purge && this.queue != null) {
            new CatalogQuery(this.queue).delete(this);
        }
    }

    // Runs refreshItems on the executor.
    public final class RefreshTask implements Runnable {
        @Override
        public void run() {
            CatalogPlaybackQueueItemProvider.this.refreshItems();
        }
    }
}
