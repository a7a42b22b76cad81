/*
 * Drives PlaybackQueueManager through QueueHarness against the catalog. It covers loading songs,
 * albums and playlists, the insertion types, moving and removing entries, repeat and shuffle
 * navigation, restoring a saved queue, and errors sent to the queue listener. h.add returns the
 * arguments of the named listener event, where element 1 or 2 holds the value checked. The second
 * argument of load and add is the insertion type.
 */
package com.apple.android.music.playback.queue;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testutil.Fixtures.connect;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.media.MediaParseException;
import app.media.PlaybackQueueException;
import app.media.QueueEmptyException;
import app.settings.SettingsProvider;
import testutil.QueueHarness;

@RunWith(RobolectricTestRunner.class)
public class PlaybackQueueManagerTest {
    private QueueHarness h;

    @Before
    public void setUp() throws Exception {
        h = new QueueHarness();
    }

    @After
    public void tearDown() {
        // The search test sets h to null when its thread may still hold the queue's lock.
        if (h != null) {
            h.release();
        }
    }

    private static PlaybackQueueItem songs(String... ids) {
        return new CatalogPlaybackQueueItemProvider.Builder().songs(1, ids).build();
    }

    private static PlaybackQueueItem album(String id) {
        return new CatalogPlaybackQueueItemProvider.Builder().albums(1, id).build();
    }

    private static PlaybackQueueItem playlist(String id) {
        // A playlist is built with albums and a first argument of 2; the load-error test uses 3
        // for a request with no type segment.
        return new CatalogPlaybackQueueItemProvider.Builder().albums(2, id).build();
    }

    private String current() {
        // Title of the entry at the current index.
        return h.queue.getEntry(h.queue.getCurrentIndex()).getItem().getTitle();
    }

    private void goOffline() {
        // Passing -1 as the network type leaves no connection, so the catalog cannot be reached.
        connect(h.environment.getContext(), -1);
    }

    @Test
    public void songsAlbumAndPlaylistLoadFromTheCatalog() throws Exception {
        h.load(songs("1001", "1002"), 1);
        assertEquals(asList("First Light", "Second Wind"), h.titles());
        assertEquals(0, h.queue.getCurrentIndex());
        // Up next leaves out the current entry.
        assertEquals(singletonList("Second Wind"), h.upNext());

        h.load(album("2001"), 1);
        assertEquals(asList("Low Water", "Slack Tide", "High Water"), h.titles());
        h.queue.setCurrentIndex(1);
        assertEquals(singletonList("High Water"), h.upNext());

        h.load(playlist("pl.3001"), 1);
        // Loading with type 1 replaced the album, and the first entry is current again.
        assertEquals(asList("First Light", "Slack Tide"), h.titles());
        assertEquals("First Light", current());
    }

    @Test
    public void insertTypesPlaceEntriesOrAreRefused() throws Exception {
        h.load(songs("1001", "1002"), 1);
        // Type 3 puts 1003 right after the current entry: [First Light, Second Wind] becomes
        // [First Light, Third Rail, Second Wind]. Type 2 then appends the album at the end.
        h.load(songs("1003"), 3);
        h.load(album("2001"), 2);
        assertEquals(asList("First Light", "Third Rail", "Second Wind", "Low Water", "Slack Tide", "High Water"), h.titles());
        assertEquals(0, h.queue.getCurrentIndex());

        // Replacing a queue of several items with entries still to come is refused, and the
        // refused item keeps its rows for a forced replace.
        PlaybackQueueItem playlist = playlist("pl.3001");
        PlaybackQueueException refused = (PlaybackQueueException) h.add(playlist, 1, "queueError")[1];
        assertSame(playlist, refused.queueItem);
        // The exception carries 5, the insertion type the forced replace below uses.
        assertEquals(5, refused.index);
        h.stored(playlist);
        h.load(playlist, 5);
        assertEquals(asList("First Light", "Slack Tide"), h.titles());

        // A replacement with no playable entry leaves nothing current.
        assertTrue(h.add(songs("1004"), 1, "queueError")[1] instanceof QueueEmptyException);
        assertEquals(-1, h.queue.getCurrentIndex());
    }

    @Test
    public void removingAndMovingEntriesKeepsTheCurrentEntry() throws Exception {
        h.load(album("2001"), 1);
        h.load(songs("1001", "1002"), 2);
        h.queue.setCurrentIndex(2);
        // Entry ids are taken before the changes because positions move while ids stay.
        long lowWater = h.queue.getEntryId(0);
        long slackTide = h.queue.getEntryId(1);
        long highWater = h.queue.getEntryId(2);
        long firstLight = h.queue.getEntryId(3);
        long secondWind = h.queue.getEntryId(4);

        // Traced with 0 placing the first entry after the second and 2 placing it before: [ST, HW,
        // FL, SW] -> [ST, SW, HW, FL] -> [SW, HW, ST, FL]. Removing High Water, the current entry,
        // leaves the list as it is. The last move keeps it, which is what the expected titles
        // require.
        h.queue.removeEntry(lowWater);
        h.queue.moveEntry(secondWind, slackTide, 0);
        h.queue.moveEntry(slackTide, firstLight, 2);
        h.queue.removeEntry(highWater);
        h.queue.moveEntry(highWater, secondWind, 0);
        h.settle();

        assertEquals(asList("Second Wind", "High Water", "Slack Tide", "First Light"), h.titles());
        assertEquals("High Water", current());
        assertEquals(asList("Slack Tide", "First Light"), h.upNext());

        // From before the playing entry to just after it.
        h.queue.moveEntry(secondWind, slackTide, 2);
        h.settle();
        assertEquals(asList("Second Wind", "Slack Tide", "First Light"), h.upNext());
    }

    @Test
    public void repeatSteersTheNextAndPreviousIndex() throws Exception {
        h.load(album("2001"), 1);
        PlaybackQueueManager q = h.queue;
        // With repeat off there is no next entry after the last one and no previous entry before
        // the first.
        assertEquals(-1, q.getNextIndex(2));
        assertEquals(-1, q.getPreviousIndex(0));

        q.setRepeatMode(1);
        assertEquals(1, h.await("repeat")[1]);
        // Mode 1 keeps the natural advance on the same entry (2 -> 2), but an explicit next wraps
        // to 0.
        assertEquals(2, q.getIndexAfter(2));
        assertEquals(0, q.getNextIndex(2));

        q.setRepeatMode(2);
        h.await("repeat");
        // Mode 2 wraps the whole queue both ways: after 2 comes 0, and before 0 comes 2.
        assertEquals(0, q.getIndexAfter(2));
        assertEquals(2, q.getPreviousIndex(0));
    }

    @Test
    public void anItemsOwnShuffleModeTurnsOffAndOnAndAnItemWithoutOneFollowsTheManager() throws Exception {
        // The album is built with its own source kind, and the queue starts in shuffle mode 1.
        h.load(new CatalogPlaybackQueueItemProvider.Builder().albums(1, "2001").setSourceKind(1).build(), 1);
        PlaybackQueueManager q = h.queue;
        assertEquals(1, q.getShuffleMode());
        q.setCurrentIndex(1);
        String playing = current();

        q.setShuffleMode(0);
        assertEquals(0, h.await("shuffle")[1]);
        h.await("itemsChanged");
        assertEquals(0, q.getShuffleMode());
        // Turning shuffle off restores album order and keeps the same entry playing.
        assertEquals(asList("Low Water", "Slack Tide", "High Water"), h.titles());
        assertEquals(playing, current());

        q.setShuffleMode(1);
        assertEquals(1, h.await("shuffle")[1]);
        h.await("itemsChanged");
        // Turning shuffle on moves the playing entry to index 0. The rest come in unspecified
        // order, so only the set of titles is compared.
        assertEquals(0, q.getCurrentIndex());
        assertEquals(playing, current());
        assertEquals(new HashSet<>(asList("Low Water", "Slack Tide", "High Water")), new HashSet<>(h.titles()));

        h.load(album("2001"), 1);
        // An album without its own mode takes the manager's mode, still 1 from the last set.
        assertEquals(1, q.getShuffleMode());
    }

    @Test
    public void underRepeatASearchWithoutPlayableEntriesEnds() throws Exception {
        h.load(songs("1003", "1004"), 1);
        h.queue.setRepeatMode(2);
        h.await("repeat");
        // The explicit current song stops being allowed, and the other one is not available.
        h.environment.getContext().getSharedPreferences(SettingsProvider.PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(SettingsProvider.KEY_RESTRICTED_ALLOWED, false).commit();
        // The search runs on its own thread with a 10-second limit, so a search that never ends
        // fails the test instead of hanging it. The daemon flag keeps that thread from holding the
        // JVM open.
        FutureTask<List<Integer>> search = new FutureTask<>(
                () -> asList(h.queue.getNextIndex(0), h.queue.getPreviousIndex(0)));
        Thread thread = new Thread(search);
        thread.setDaemon(true);
        thread.start();
        try {
            // Under repeat-all both directions must give -1 once no entry qualifies.
            assertEquals(asList(-1, -1), search.get(10, TimeUnit.SECONDS));
        } catch (TimeoutException e) {
            h = null; // the search still holds the queue's lock, so it cannot be released
            throw new AssertionError("the search does not end");
        }
    }

    @Test
    public void reloadQueueRestoresTheSavedQueueAndModes() throws Exception {
        h.load(album("2001"), 1);
        h.load(songs("1001"), 2);
        h.queue.setCurrentIndex(1);
        h.queue.setRepeatMode(2);
        h.await("repeat");

        // restored from what was saved, without the catalog
        goOffline();
        // Offline, so the restored queue can only come from what the first manager saved.
        PlaybackQueueManager restored = h.restart();
        restored.reloadQueue();
        assertEquals(asList("Low Water", "Slack Tide", "High Water", "First Light"), h.titles());
        assertEquals(1, restored.getCurrentIndex());
        assertEquals(2, restored.getRepeatMode());
        assertEquals(1, h.await("replaced")[1]);
    }

    @Test
    public void loadErrorsReachTheQueueListener() throws Exception {
        // An empty id list fails with an IllegalArgumentException cause; element 2 of the event
        // holds the exception.
        Exception empty = (Exception) h.add(songs(), 1, "itemError")[2];
        assertTrue(empty.getCause() instanceof IllegalArgumentException);
        // No type segment: the catalog answers 404.
        PlaybackQueueItem untyped = new CatalogPlaybackQueueItemProvider.Builder().albums(3, "2001").build();
        assertTrue(h.add(untyped, 1, "itemError")[2] instanceof IOException);
        // An id the catalog does not know fails alone and is left out beside a known one.
        assertTrue(h.add(songs("9999"), 1, "itemError")[2] instanceof IOException);
        // Beside a known id, the unknown one is dropped instead of failing the whole load.
        h.load(songs("1001", "9999"), 1);
        assertEquals(singletonList("First Light"), h.titles());

        goOffline();
        // Offline, an uncached song fails as a MediaParseException, not an IOException.
        assertTrue(h.add(songs("1002"), 1, "itemError")[2] instanceof MediaParseException);
    }

    @Test
    public void offlineACachedItemReplacesTheQueueOnlyWithADownloadedAsset() throws Exception {
        h.load(songs("1001", "1002"), 1);
        h.load(songs("1003"), 2);
        PlaybackQueueItem album = album("2001");
        PlaybackQueueItem playlist = playlist("pl.3001");
        // Both adds are refused, but their rows stay stored, which h.stored then checks.
        h.add(album, 1, "queueError");
        h.add(playlist, 1, "queueError");
        h.stored(album);
        h.stored(playlist);

        goOffline();
        // Offline, the stored playlist still fails to replace the queue without a downloaded
        // asset.
        assertTrue(h.add(playlist, 5, "itemError")[2] instanceof MediaParseException);
        File downloads = new File(h.environment.getPlayerCacheDir(), "downloads");
        // An empty file under downloads is enough for the album to count as downloaded.
        assertTrue(downloads.mkdirs() && new File(downloads, "1101-1-aac").createNewFile());
        h.load(album, 5);
        assertEquals(asList("Low Water", "Slack Tide", "High Water"), h.titles());
    }
}
