package audio.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.ControllerHarness.songs;
import static testutil.ControllerHarness.waitFor;
import static testutil.Fixtures.override;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.AudioSinkException;
import app.media.AudioSinkInitException;
import app.media.PlayerError;
import app.playback.MediaPlayerController;
import app.playback2.PlaybackEngine;
import testutil.ControllerHarness;

/**
 * AudioRenderer as the player drives it, between the downloaded songs' samples and the device
 * sink. The volume the engine is given is checked by MediaPlayerControllerTest's audio focus test.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRendererTest {
    private ControllerHarness h;

    @Before
    public void setUp() throws Exception {
        h = new ControllerHarness();
    }

    @After
    public void tearDown() throws Exception {
        h.release();
    }

    private AudioRenderer renderer() {
        return (AudioRenderer) ((PlaybackEngine) h.controller.player).renderers[0];
    }

    private int pendingSlots() {
        int pending = 0;
        for (SampleSlot slot : renderer().slots) {
            pending += slot.isPending() ? 1 : 0;
        }
        return pending;
    }

    /**
     * The start, in ms, of the sample nearest this time: samples are 1024 frames at 44.1 kHz.
     */
    private static long sampleStartMs(long ms) {
        return Math.round(ms * 44.1 / 1024) * 1024_000 / 44100;
    }

    @Test
    public void samplesGoThroughTheSinkWhichGivesThePositionAndTheEnd() throws Exception {
        File song = h.download("1001", 40);
        MediaPlayerController c = h.playing("1001");
        // more samples than the five slots reached the sink, so it handed the slots back
        waitFor(() -> renderer().sequence.inputBufferCount > 10);
        c.pause();
        h.awaitState(2);
        // where the sink is: at the start of a sample it played
        long paused = h.position();
        assertTrue(paused > 0);
        assertEquals(sampleStartMs(paused), paused);

        c.startPlayback();
        // the item ends once the sink has drained, at the end of the last sample (the file is read
        // as 4096-byte samples)
        assertEquals((song.length() + 4095) / 4096 * 1024_000 / 44100, h.await("transition")[2]);
        h.awaitState(0);
    }

    @Test
    public void sinkErrorsBecomePlayerErrors() throws Exception {
        h.download("1001", 400);
        h.download("1002", 400);
        // a sink that primes without giving an error object has no error
        MediaPlayerController c = h.start();
        renderer().audioSink = override(AudioSink.class, renderer().audioSink, "primeBuffer", null);
        c.prepareQueue(songs("1001", "1002"), true);
        h.await("started");
        h.awaitState(1);
        // the device reports errors once the renderer has set it up
        waitFor(() -> renderer().getState() == 2);
        renderer().reportError(-22, "OpenSLES", 7);
        PlayerError init = (PlayerError) h.await("error")[1];
        assertEquals(2, init.category);
        assertEquals(-22, ((AudioSinkInitException) init.getCause()).errorCode);
        assertEquals(7, ((AudioSinkInitException) init.getCause()).errorSubCode);

        // the failed item is skipped; the next one fails with a code that is not an initialisation one
        waitFor(() -> renderer().getState() == 2);
        renderer().reportError(-5, "OpenSLES", 3);
        PlayerError other = (PlayerError) h.await("error")[1];
        assertEquals(0, other.category);
        assertEquals(-5, ((AudioSinkException) other.getCause()).getErrorCode());
    }

    @Test
    public void seekResetsThePositionAndFreesTheSlotsTheSinkHeld() throws Exception {
        h.download("1001", 400);
        MediaPlayerController c = h.playing("1001");
        waitFor(() -> h.position() > 500);
        c.pause();
        h.awaitState(2);
        long paused = h.position();
        // the paused sink holds the samples it was given
        assertTrue(pendingSlots() > 0);

        c.seekTo(0);
        waitFor(() -> renderer().getPositionUs() == 0 && pendingSlots() == 0);
        c.startPlayback();
        // playing on from the start: the sink's clock went back with the seek
        waitFor(() -> h.position() > 50);
        assertTrue(h.position() < paused);
    }

    @Test
    public void seekAfterTheLastSampleWasReadPlaysOnToTheEnd() throws Exception {
        h.download("1001", 20);
        MediaPlayerController c = h.playing("1001");
        waitFor(() -> renderer().inputEnded);
        c.seekTo(0);
        h.await("transition");
    }
}
