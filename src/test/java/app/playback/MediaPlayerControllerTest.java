/*
 * Drives MediaPlayerController through a ControllerHarness that records controller callbacks as
 * arrays headed by an event name, such as {"state", old, new}. Tests wait on them with await, with
 * heard (null when nothing arrives within the given milliseconds), with awaitState, or with
 * waitFor polling a condition. A fresh harness is built for each test and released afterwards. The
 * cases cover starting a queue, saving and restoring a position across a new controller, skips,
 * seeks and queue edits, repeat and shuffle requests, audio focus, error reporting, stored play
 * events and release.
 */
package app.playback;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ControllerHarness.songs;
import static testutil.ControllerHarness.waitFor;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import N4.j_2;
import a5.m_2;
import a5.n_2;
import app.media.PlayerError;
import app.media.QueueEntry;
import app.playback.asset.AssetSource;
import app.playback2.EnvironmentFactory;
import app.playback2.PlaybackEngine;
import reporting.PlayActivityEvent;
import reporting.PlayEventDatabase;
import testutil.ControllerHarness;

/**
 * MediaPlayerController as a host app uses it, over the engine, the queue and the asset side,
 * with catalog songs whose assets are downloaded files (1001, 1002) or streamed and refused
 * (1003).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerControllerTest {
    /**
     * Created anew in setUp for each test and released in tearDown, so no controller or its
     * threads carry into the next test.
     */
    private ControllerHarness h;

    @Before
    public void setUp() throws Exception {
        h = new ControllerHarness();
    }

    @After
    public void tearDown() throws Exception {
        h.release();
    }

    /**
     * Entries in queue and index events are QueueEntry objects; anything else fails the cast.
     */
    private static String title(Object entry) {
        return ((QueueEntry) entry).getItem().getTitle();
    }

    private static List<String> titles(Object entries) {
        List<String> titles = new ArrayList<>();
        for (Object entry : (List<?>) entries) {
            titles.add(title(entry));
        }
        return titles;
    }

    /**
     * The entries of the first queue update that lists these upcoming titles.
     */
    private List<?> awaitQueue(String... upcoming) throws InterruptedException {
        List<?> entries;
        // Queue updates whose titles differ are read and dropped until one matches; the loop has
        // no limit of its own.
        while (!titles(entries = (List<?>) h.await("queue")[1]).equals(asList(upcoming))) {
        }
        return entries;
    }

    private void assertIndex(String from, String to) throws InterruptedException {
        // Index events carry the previous entry at 1, null when nothing played before, and the new
        // entry at 2; the first entry of a queue gives [null, "First Light"].
        Object[] index = h.await("index");
        assertEquals(asList(from, to), asList(index[1] == null ? null : title(index[1]), title(index[2])));
    }

    /**
     * Whether an event of this type, end reason (any when -1) and item is stored.
     */
    private boolean stored(PlayEventDatabase database, int eventType, int reason, long storeId) {
        // Reason -1 matches any end reason; the id is compared with itemSubscriptionId as a
        // number, such as 1001 for song "1001".
        for (PlayActivityEvent event : database.getAllEvents()) {
            if (event.eventType == eventType && (reason == -1 || event.eventEndReasonType == reason)
                    && event.itemSubscriptionId == storeId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void preparedQueuePlaysTheDownloadedSong() throws Exception {
        h.download("1001", 400);
        MediaPlayerController c = h.start();
        // True asks for playback, as the "started" event and state 1 that follow show.
        c.prepareQueue(songs("1001", "1002"), true);
        assertIndex(null, "First Light");
        // The queue event lists only the entries after the current one, so with First Light
        // current only Second Wind is upcoming.
        awaitQueue("Second Wind");
        h.await("started");
        h.awaitState(1);
        long start = h.position();
        // A position more than 200 past the one first read shows playback advancing, not just a
        // state change.
        waitFor(() -> h.position() > start + 200);
    }

    @Test
    public void pausePlayAndStopSaveThePositionThatANewControllerResumes() throws Exception {
        h.download("1001", 400);
        MediaPlayerController c = h.playing("1001");
        // only a controller that is not playing stops: the next state change is the pause
        c.stopIfNotPlaying();
        c.pause();
        // State events carry old and new state: 1 (playing) to 2 (paused) here.
        assertArrayEquals(new Object[]{"state", 1, 2}, h.await("state"));
        c.startPlayback();
        h.awaitState(1);
        waitFor(() -> h.position() > 300);
        c.pause();
        h.awaitState(2);
        long paused = h.position();
        c.stop();
        // State 0 follows stop; the position paused at is what the next controller restores.
        h.awaitState(0);

        // the restored queue is prepared paused at the saved position
        c = h.restart();
        h.await("initialized");
        h.await("started");
        c.startPlayback();
        h.awaitState(1);
        // at the start of the sample (23 ms) that holds the saved position, once known (-1 while
        // the item's placeholder timeline is live)
        waitFor(() -> h.position() >= 0);
        // Trace: for a pause at 350 any position from 327 on passes, allowing the 23 ms rounding
        // down to the sample start.
        assertTrue(h.position() > paused - 24);

        // a seek asked for before the restored item loads replaces the saved position, so the
        // next queue starts at its beginning
        h.download("1002", 400);
        c.stop();
        h.awaitState(0);
        c = h.restart();
        // The seek is asked for right after the restart, before the restored item is known to have
        // loaded.
        c.seekTo(0);
        assertIndex(null, "First Light");
        h.await("started");
        // the restored item loaded (ready, past its placeholder timeline), at the position that
        // the seek asked for
        PlaybackEngine restored = (PlaybackEngine) c.player;
        waitFor(() -> restored.playbackState == 3 && h.position() == 0);
        c.prepareQueue(songs("1002"), true);
        // Element 2 of the transition event is the start position of the new queue, 0 here.
        assertEquals(0L, h.await("transition")[2]);
        h.awaitState(1);
        waitFor(() -> h.position() >= 0);
        // Staying below paused - 24 shows the new queue did not inherit the saved position.
        assertTrue(h.position() < paused - 24);
    }

    @Test
    public void skipsMoveBetweenEntriesAndAnEndedItemMovesOn() throws Exception {
        // 1002 is downloaded short (20), so it ends by itself while the longer 1001 keeps playing.
        h.download("1002", 20);
        h.download("1001", 400);
        MediaPlayerController c = h.start();
        c.prepareQueue(songs("1002", "1001"), true);
        assertIndex(null, "Second Wind");
        // The transition event names the ended Second Wind at element 1, before the index moves on
        // to First Light.
        assertEquals("Second Wind", title(h.await("transition")[1]));
        assertIndex("Second Wind", "First Light");

        // Going back from First Light reaches Second Wind; the skip forward after it returns to
        // First Light.
        c.skipToPrevious();
        assertIndex("First Light", "Second Wind");
        c.skipToNext();
        assertIndex("Second Wind", "First Light");
    }

    @Test
    public void seekJumpInsertMoveAndRemove() throws Exception {
        h.download("1001", 400);
        h.download("1002", 400);
        MediaPlayerController c = h.playing("1001");
        // a seek is dropped while the item's placeholder timeline is live (position -1)
        waitFor(() -> h.position() > 0);
        // Target in milliseconds, 5 s into First Light.
        c.seekTo(5000);
        waitFor(() -> h.position() >= 5000);

        c.insertQueueItem(songs("1002", "1003"), 3);
        List<?> upNext = awaitQueue("Second Wind", "Third Rail");
        // Entry ids, not positions, address the later move, removal and skip, and they stay usable
        // as entries shift.
        long second = ((QueueEntry) upNext.get(0)).getId();
        long third = ((QueueEntry) upNext.get(1)).getId();
        // Moves Third Rail ahead of Second Wind, as the next awaited order shows.
        c.moveEntry(third, second, 1);
        awaitQueue("Third Rail", "Second Wind");
        c.removeEntry(third);
        awaitQueue("Second Wind");

        // Drops events recorded so far, so the index event awaited next is the one the skip
        // causes.
        h.clear();
        c.skipToEntry(second);
        assertIndex("First Light", "Second Wind");
        // the player plays the entry that it skipped to before the entry ahead of it goes
        waitFor(() -> h.position() > 0);

        // removing the entry before the current one moves the current entry to index 0
        PlaybackEngine engine = (PlaybackEngine) c.player;
        // Index 0 holds First Light, the entry before the current Second Wind.
        c.removeEntry(engine.queue.getEntryId(0));
        // heard waits up to 2000 ms and returns null when no index event arrives, hence the
        // not-null check.
        Object[] moved = h.heard("index", 2000);
        assertNotNull("no index change", moved);
        assertEquals("Second Wind", title(moved[2]));
        // The engine's index, the queue's index and the current item's id must all agree after the
        // shift.
        assertEquals(0, engine.currentIndex);
        assertEquals(0, engine.queue.getCurrentIndex());
        assertEquals(second, engine.getCurrentItem().getId());
    }

    @Test
    public void captionGroupIsFoundPastFormatsWithoutAnIntegerId() throws Exception {
        PlaybackEngine engine = (PlaybackEngine) h.start().player;
        // Two groups: the first has formats with ids null and "cc", the second one format with id
        // "3".
        n_2 groups = new n_2(new m_2(new j_2(null, "text/vtt", "en"), new j_2("cc", "text/vtt", "en")),
                new m_2(new j_2("3", "text/vtt", "fr")));
        // Id 3 is found in group 1 after the non-numeric ids of group 0 are passed over without
        // failing; id 4 is in neither group, giving -1.
        assertEquals(1, engine.findGroupIndex(groups, 3));
        assertEquals(-1, engine.findGroupIndex(groups, 4));
    }

    @Test
    public void repeatAndShuffleRequestsAreHeard() throws Exception {
        MediaPlayerController c = h.start();
        // False prepares the queue without asking it to play; only the index event is awaited.
        c.prepareQueue(songs("1001", "1002"), false);
        h.await("index");
        c.requestRepeatMode(2);
        c.requestShuffleMode(1);
        // Repeat events with other values are skipped until the requested mode 2 is heard; the
        // shuffle loop does the same for 1.
        while ((int) h.await("repeat")[1] != 2) {
        }
        while ((int) h.await("shuffle")[1] != 1) {
        }
    }

    @Test
    public void audioFocusAndBecomingNoisy() throws Exception {
        h.download("1001", 800);
        MediaPlayerController c = h.playing("1001");
        PlaybackEngine engine = (PlaybackEngine) c.player;
        // Ducking lowers the engine volume to 0.2; the gain raises it back to 1.0.
        c.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        waitFor(() -> engine.volume == 0.2F);
        c.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> engine.volume == 1.0F);

        // a transient loss pauses and the gain resumes; after a full loss the gain does not
        c.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertArrayEquals(new Object[]{"state", 1, 2}, h.await("state"));
        c.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertArrayEquals(new Object[]{"state", 2, 1}, h.await("state"));
        c.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertArrayEquals(new Object[]{"state", 1, 2}, h.await("state"));
        c.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // No state event within 500 ms shows that the gain after a full loss left playback paused.
        assertNull(h.heard("state", 500));

        c.startPlayback();
        assertArrayEquals(new Object[]{"state", 2, 1}, h.await("state"));
        // The noisy broadcast is sent through the harness's context and pauses playback, 1 to 2.
        h.context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertArrayEquals(new Object[]{"state", 1, 2}, h.await("state"));
    }

    @Test
    public void withoutFocusTheQueueLoadsButDoesNotPlay() throws Exception {
        h.download("1001", 400);
        AudioManager audio = (AudioManager) h.context.getSystemService(Context.AUDIO_SERVICE);
        // Robolectric's shadow makes the controller's next focus request fail.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        MediaPlayerController c = h.start();
        c.prepareQueue(songs("1001"), true);
        assertIndex(null, "First Light");
        // The queue still loads and settles paused (2), and no move to playing follows within 500
        // ms.
        h.awaitState(2);
        assertNull(h.heard("state", 500));
        c.stopIfNotPlaying();
        // With playback not running, stopIfNotPlaying does stop, from paused to stopped.
        assertArrayEquals(new Object[]{"state", 2, 0}, h.await("state"));
    }

    @Test
    public void loadFailuresAndTheRefusalReachOnError() throws Exception {
        MediaPlayerController c = h.start();
        // 9999 has no asset, so loading fails: category 3 with an IOException cause.
        c.prepareQueue(songs("9999"), true);
        PlayerError unknown = (PlayerError) h.await("error")[1];
        assertEquals(3, unknown.category);
        assertTrue(unknown.getCause() instanceof IOException);

        // the streamed song after the downloaded one is refused, and playback stops there
        h.download("1001", 20);
        // 1001 is short (20), so playback soon reaches the refused 1003; the refusal comes as
        // category 1 with the lookup message, then state 0 and no further index change.
        c.prepareQueue(songs("1001", "1003"), true);
        assertIndex(null, "First Light");
        assertIndex("First Light", "Third Rail");
        PlayerError refused = (PlayerError) h.await("error")[1];
        assertEquals(1, refused.category);
        assertEquals("No asset found for item id: 1003", refused.getCause().getMessage());
        h.awaitState(0);
        assertNull(h.heard("index", 500));
        // the same error again is not reported twice
        c.startPlayback();
        assertNull(h.heard("error", 1500));
    }

    @Test
    public void refusedItemIsSkippedOnceToTheNextEntry() throws Exception {
        h.download("1001", 400);
        // A refused first entry is passed over: exactly one index move to First Light, an error,
        // then state 1 and no more moves within 300 ms.
        h.playing("1003", "1001");
        assertIndex(null, "Third Rail");
        assertIndex("Third Rail", "First Light");
        assertEquals("No asset found for item id: 1003", ((PlayerError) h.await("error")[1]).getCause().getMessage());
        h.awaitState(1);
        assertNull(h.heard("index", 300));
    }

    @Test
    public void leaseErrorsAreReportedWithTheItem() throws Exception {
        MediaPlayerController c = h.start();
        // as the asset requests report through the engine
        AssetSource.AssetErrorListener engine = (AssetSource.AssetErrorListener) c.player;
        // Code 3770 with an item id becomes category 6 carrying the id in info; code 5 becomes
        // category 0 with empty info, and the two errors arrive in report order.
        engine.reportError(3770, "1003");
        engine.reportError(5, "1003");
        PlayerError lease = (PlayerError) h.await("error")[1];
        assertEquals(6, lease.category);
        assertEquals("1003", lease.info.get("itemId"));
        PlayerError other = (PlayerError) h.await("error")[1];
        assertEquals(0, other.category);
        assertTrue(other.info.isEmpty());
    }

    @Test
    public void startingSkippingAndFinishingStoreEventsWithTheItemIds() throws Exception {
        // A second PlayEventDatabase over the same environment reads what the controller stores.
        PlayEventDatabase database = new PlayEventDatabase(EnvironmentFactory.createEnvironment(h.context));
        h.download("1001", 400);
        h.download("1002", 20);
        MediaPlayerController c = h.playing("1001", "1002");
        // Playing 1001 stores event type 1 with reason 0; the skip then stores type 0 with reason
        // 2 for the same id.
        waitFor(() -> stored(database, 1, 0, 1001));
        c.skipToNext();
        waitFor(() -> stored(database, 0, 2, 1001));
        h.awaitState(0);
        // the finished last item ends when the queue goes back to its start
        waitFor(() -> stored(database, 0, -1, 1002));
        database.close();
    }

    @Test
    public void releaseEndsTheController() throws Exception {
        h.download("1001", 400);
        MediaPlayerController c = h.playing("1001");
        c.release();
        // The playback thread must end within 10 s of release.
        c.playbackThread.join(10000);
        assertFalse(c.playbackThread.isAlive());
        // After release a play request produces no state event.
        c.startPlayback();
        assertNull(h.heard("state", 500));
    }
}
