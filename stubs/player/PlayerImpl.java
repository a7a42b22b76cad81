// Stand-in for the media engine's player: one plain engine behind N4.e_2 and player.Player, built by N4.f_2.a.
package player;

import N4.e_2;
import N4.m_2;
import N4.r_2;
import N4.s_2;
import N4.v_2;

import a5.n_2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import media.base.BaseRenderer;
import media.base.Format;
import media.base.PlaybackParameters;
import media.util.MediaClock;

import selection.TrackSelection;
import selection.TrackSelectionArray;

import source.MediaPeriod;
import source.MediaSource;
import source.SampleStream;
import source.SequenceableLoader;
import source.TrackGroupArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Runs on its own playback thread; commands from other threads are posted there in order. The r_2.a_2
 * listeners hear each event posted to the event looper, except v(1), which a seek delivers before it
 * returns, with h() and k() already showing the target, and a state that postStateEvent holds back.
 * EventListeners are called on the playback thread.
 * <p>
 * Prepare: the source reports its timeline, the player creates and prepares the period of the current
 * window, gives each track group the first renderer whose supportsFormat returns 4, enables it with the
 * period's stream, and goes from buffering (2) to ready (3). While ready and playing, a tick every 10 ms
 * renders; an enabled renderer with a MediaClock gives the position, else the wall clock does. When every
 * enabled renderer has ended (with none, when the window's duration is reached) the next period of the
 * timeline plays, or the player ends (4). An error disables the renderers, releases the period, and goes
 * to idle (1) before E. When the timeline changes, the window index follows the playing period's uid.
 */
public final class PlayerImpl implements e_2, MediaSource.SourceInfoListener, MediaPeriod.Callback {
    private static final long TIME_UNSET = Timeline.TIME_UNSET;

    private interface Command {
        void run() throws Exception;
    }

    private final s_2[] renderers;
    private final m_2 loadControl;
    private final HandlerThread thread;
    private final Handler handler;
    private final Handler eventHandler;
    private final Runnable work = () -> this.execute(this::doWork);
    private final List<r_2.a_2> eventListeners = new CopyOnWriteArrayList<>();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<BaseRenderer> enabled = new ArrayList<>();
    private final AtomicInteger seeksRequested = new AtomicInteger();

    // Read from any thread; written on the playback thread, the seek target by the seeking thread.
    private volatile boolean released;
    private volatile int state = 1;
    private volatile boolean playWhenReady;
    private volatile Timeline timeline;
    private volatile int windowIndex;
    private volatile long positionUs;
    private volatile long windowDurationUs = TIME_UNSET;
    private volatile boolean windowSeekable;
    private volatile boolean windowDynamic;
    private volatile MediaClock clock;
    private volatile int seeksDone;
    private volatile int seekWindowIndex;
    private volatile long seekPositionMs;

    // Playback thread only.
    private MediaSource source;
    private boolean hasTimeline;
    private MediaPeriod period;
    private Object periodUid;
    private boolean prepared;
    private int repeatMode;
    private boolean shuffleModeEnabled;
    private long wallPositionUs;
    private long wallStartUs;

    // Event looper only: the state that L told last.
    private boolean toldPlayWhenReady;
    private int toldState = 1;

    public PlayerImpl(s_2[] renderers, m_2 loadControl, Looper eventLooper) {
        this.renderers = renderers;
        this.loadControl = loadControl;
        for (int i = 0; i < renderers.length; i++) {
            this.renderer(i).setIndex(i);
        }
        this.eventHandler = new Handler(eventLooper);
        this.thread = new HandlerThread("PlayerImpl:Playback");
        this.thread.setDaemon(true);
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
        Thread ticker = new Thread(this::tick, "PlayerImpl:Ticker");
        ticker.setDaemon(true);
        ticker.start();
    }

    @Override
    public Looper a() {
        return this.thread.getLooper();
    }

    @Override
    public void a(boolean playWhenReady) {
        this.post(() -> this.setPlayWhenReadyInternal(playWhenReady));
    }

    @Override
    public void a(long positionMs) {
        this.seekTo(this.h(), positionMs);
    }

    @Override
    public void a(int repeatMode) {
        this.post(() -> {
            this.repeatMode = repeatMode;
            for (EventListener listener : this.listeners) {
                listener.onRepeatModeChanged(repeatMode);
            }
        });
    }

    @Override
    public int b() {
        return this.state;
    }

    @Override
    public void b(e_2.b_2[] messages) {
        this.post(() -> this.deliver(messages));
    }

    @Override
    public boolean c() {
        return this.playWhenReady;
    }

    @Override
    public void c(MediaSource mediaSource) {
        int seek = this.setSeekTarget(0, 0);
        this.post(() -> this.prepareInternal(mediaSource, seek));
    }

    @Override
    public PlaybackParameters d() {
        MediaClock clock = this.clock;
        return clock != null ? clock.getPlaybackParameters() : PlaybackParameters.DEFAULT;
    }

    @Override
    public void d(int windowIndex) {
        this.seekTo(windowIndex, TIME_UNSET);
    }

    @Override
    public void e() {
        this.post(this::stopInternal);
    }

    @Override
    public void e(e_2.b_2[] messages) {
        if (Looper.myLooper() == this.a()) {
            this.execute(() -> this.deliver(messages));
            return;
        }
        CountDownLatch delivered = new CountDownLatch(1);
        if (this.post(() -> {
            try {
                this.deliver(messages);
            } finally {
                delivered.countDown();
            }
        })) {
            await(delivered);
        }
    }

    @Override
    public void f() {
        CountDownLatch done = new CountDownLatch(1);
        if (this.handler.post(() -> {
            try {
                this.execute(this::stopInternal);
                this.loadControl.c();
            } finally {
                this.released = true;
                this.thread.quit();
                done.countDown();
            }
        })) {
            await(done);
        }
        this.released = true;
    }

    @Override
    public int f(int rendererIndex) {
        return this.renderers[rendererIndex].j();
    }

    @Override
    public void g(int windowIndex, long positionMs) {
        this.seekTo(windowIndex, positionMs);
    }

    @Override
    public int h() {
        return this.seeksDone != this.seeksRequested.get() ? this.seekWindowIndex : this.windowIndex;
    }

    @Override
    public void h(boolean shuffleModeEnabled) {
        this.post(() -> this.shuffleModeEnabled = shuffleModeEnabled);
    }

    @Override
    public long i() {
        long durationUs = this.windowDurationUs;
        return durationUs == TIME_UNSET ? TIME_UNSET : durationUs / 1000;
    }

    @Override
    public int j() {
        return this.renderers.length;
    }

    @Override
    public long k() {
        return this.seeksDone != this.seeksRequested.get() ? this.seekPositionMs : this.positionUs / 1000;
    }

    @Override
    public boolean l() {
        return this.windowDynamic;
    }

    @Override
    public boolean m() {
        return this.windowSeekable;
    }

    @Override
    public void m(r_2.a_2 listener) {
        this.eventListeners.add(listener);
    }

    @Override
    public v_2 n() {
        Timeline timeline = this.timeline;
        return timeline != null ? timeline : v_2.a;
    }

    @Override
    public void addListener(EventListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public boolean getPlayWhenReady() {
        return this.playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return this.state;
    }

    @Override
    public int getCurrentPeriodIndex() {
        return this.h();
    }

    @Override
    public Timeline getCurrentTimeline() {
        Timeline timeline = this.timeline;
        return timeline != null ? timeline : Timeline.EMPTY;
    }

    @Override
    public void sendMessage(Message message) {
        this.post(() -> this.deliver(message));
    }

    @Override
    public void onSourceInfoRefreshed(MediaSource source, Timeline timeline, Object manifest) {
        this.post(() -> this.timelineChanged(source, timeline, manifest));
    }

    @Override
    public void onPrepared(MediaPeriod mediaPeriod) {
        this.post(() -> {
            if (mediaPeriod == this.period && !this.prepared) {
                this.enableTracks();
            }
        });
    }

    /**
     * The stand-in loads no further: a period is played from what it holds once prepared.
     */
    @Override
    public void onContinueLoadingRequested(SequenceableLoader source) {
    }

    private boolean post(Command command) {
        return this.handler.post(() -> this.execute(command));
    }

    private void execute(Command command) {
        try {
            command.run();
        } catch (Exception e) {
            this.fail(e);
        }
    }

    private void event(Consumer<r_2.a_2> call) {
        this.eventHandler.post(() -> {
            if (!this.released) {
                for (r_2.a_2 listener : this.eventListeners) {
                    call.accept(listener);
                }
            }
        });
    }

    private int setSeekTarget(int windowIndex, long positionMs) {
        this.seekWindowIndex = windowIndex;
        this.seekPositionMs = positionMs;
        return this.seeksRequested.incrementAndGet();
    }

    private void seekTo(int windowIndex, long positionMs) {
        int seek = this.setSeekTarget(windowIndex, positionMs == TIME_UNSET ? 0 : positionMs);
        for (r_2.a_2 listener : this.eventListeners) {
            listener.v(1);
        }
        this.post(() -> this.seekInternal(windowIndex, positionMs, seek));
    }

    private void prepareInternal(MediaSource mediaSource, int seek) throws Exception {
        this.releasePeriod();
        if (this.source != null) {
            this.source.releaseSource();
        }
        this.source = mediaSource;
        this.hasTimeline = false;
        this.windowIndex = 0;
        this.positionUs = 0;
        this.seeksDone = seek;
        this.updateWindow();
        this.loadControl.a();
        this.setState(2);
        mediaSource.prepareSource(this, true, this);
    }

    private void timelineChanged(MediaSource source, Timeline timeline, Object manifest) {
        if (source != this.source) {
            return;
        }
        this.timeline = timeline;
        // The playing period stays current: its window index follows it to where the new timeline holds it.
        int index = this.periodUid == null ? -1 : timeline.getIndexOfPeriod(this.periodUid);
        if (index != -1) {
            this.windowIndex = index;
        }
        this.updateWindow();
        this.event(listener -> listener.z(timeline, manifest));
        for (EventListener listener : this.listeners) {
            listener.onTimelineChanged(timeline, manifest);
        }
        if (!this.hasTimeline) {
            this.hasTimeline = true;
            if (this.state == 2) {
                this.createPeriod();
            }
        }
    }

    private void seekInternal(int windowIndex, long positionMs, int seek) throws Exception {
        long targetUs = positionMs == TIME_UNSET ? this.defaultPositionUs(windowIndex) : positionMs * 1000;
        if (this.period != null && windowIndex == this.windowIndex) {
            if (this.prepared) {
                targetUs = this.period.seekToUs(targetUs);
                for (BaseRenderer renderer : this.enabled) {
                    renderer.resetPosition(targetUs);
                }
            }
            this.positionUs = targetUs;
        } else {
            this.releasePeriod();
            this.windowIndex = windowIndex;
            this.positionUs = targetUs;
            this.updateWindow();
            if (this.hasTimeline && this.state != 1) {
                this.setState(2);
                this.createPeriod();
            }
        }
        this.restartWallClock();
        this.seeksDone = seek;
        this.postStateEvent();
        this.event(r_2.a_2::I);
        for (EventListener listener : this.listeners) {
            listener.onSeekProcessed();
        }
    }

    private void setPlayWhenReadyInternal(boolean playWhenReady) throws Exception {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        if (this.state == 3 && !playWhenReady) {
            this.stopRenderers();
        }
        this.playWhenReady = playWhenReady;
        if (this.state == 3 && playWhenReady) {
            this.startRenderers();
        }
        this.postStateEvent();
        for (EventListener listener : this.listeners) {
            listener.onPlayWhenReadyChanged(playWhenReady, 1);
        }
    }

    private void stopInternal() throws Exception {
        try {
            this.releasePeriod();
        } finally {
            if (this.source != null) {
                this.source.releaseSource();
                this.source = null;
            }
            this.hasTimeline = false;
            this.loadControl.b();
            this.setState(1);
        }
    }

    private void createPeriod() {
        this.prepared = false;
        Timeline timeline = this.timeline;
        this.periodUid = timeline != null && this.windowIndex < timeline.getPeriodCount()
            ? timeline.getPeriod(this.windowIndex, new Timeline.Period(), true).uid : null;
        // The window index is passed as the period index, so each window is taken to hold exactly
        // one period, whereas in the real player a window can span several periods.
        this.period = this.source.createPeriod(new MediaSource.MediaPeriodId(this.windowIndex), this.loadControl.d());
        this.period.prepare(this, this.positionUs);
    }

    private void enableTracks() throws Exception {
        MediaPeriod period = this.period;
        period.maybeThrowPrepareError();
        this.prepared = true;
        TrackGroupArray trackGroups = period.getTrackGroups();
        n_2 groups = trackGroups instanceof n_2 ? (n_2) trackGroups : n_2.d;
        int count = this.renderers.length;
        TrackSelection[] selections = new TrackSelection[count];
        Format[][] formats = new Format[count][];
        // Each track group goes to the first free renderer whose supportsFormat gives 4 for the
        // group's track 0, and the selection keeps only that track; the real player leaves this
        // choice to its track selector, so here a renderer takes at most one group and a group no
        // renderer handles stays unplayed.
        for (int g = 0; g < groups.a; g++) {
            Format format = (Format) groups.b(g).b(0);
            for (int i = 0; i < count; i++) {
                if (selections[i] == null && this.renderer(i).supportsFormat(format) == 4) {
                    selections[i] = new m5.c_2(groups.b(g), 0);
                    formats[i] = new Format[]{format};
                    break;
                }
            }
        }
        SampleStream[] streams = new SampleStream[count];
        this.positionUs = period.selectTracks(selections, new boolean[count], streams, new boolean[count],
            this.positionUs);
        for (int i = 0; i < count; i++) {
            if (streams[i] != null) {
                BaseRenderer renderer = this.renderer(i);
                this.enabled.add(renderer);
                renderer.enable(formats[i], streams[i], this.positionUs);
                if (this.clock == null) {
                    // Only the first enabled renderer that has a MediaClock drives the position,
                    // and any later one is ignored, whereas the real player fails playback when
                    // two enabled renderers bring their own clocks.
                    this.clock = renderer.getMediaClock();
                }
            }
        }
        TrackSelectionArray selectionArray = new TrackSelectionArray(selections);
        this.loadControl.c(this.renderers, groups, selectionArray);
        this.event(listener -> listener.k(groups, selectionArray));
        for (EventListener listener : this.listeners) {
            listener.onTracksChanged(trackGroups, selectionArray);
        }
        this.setState(3);
        if (this.playWhenReady) {
            this.startRenderers();
        }
    }

    private void doWork() throws Exception {
        if (this.period != null && !this.prepared) {
            this.period.maybeThrowPrepareError();
            this.source.maybeThrowPrepareError();
            return;
        }
        if (this.state != 3 || !this.playWhenReady) {
            return;
        }
        long nowUs = nowUs();
        this.positionUs = this.currentPositionUs();
        boolean ended = !this.enabled.isEmpty()
            || this.windowDurationUs != TIME_UNSET && this.positionUs >= this.windowDurationUs;
        for (BaseRenderer renderer : this.enabled) {
            renderer.render(this.positionUs, nowUs);
            ended &= renderer.isEnded();
        }
        if (ended) {
            this.playNextPeriod();
        }
    }

    private void playNextPeriod() throws Exception {
        int next = this.timeline.getNextPeriodIndex(this.windowIndex, this.repeatMode, this.shuffleModeEnabled);
        if (next == -1) {
            this.stopRenderers();
            this.setState(4);
            return;
        }
        this.releasePeriod();
        this.windowIndex = next;
        this.positionUs = this.defaultPositionUs(next);
        this.updateWindow();
        this.event(listener -> listener.v(0));
        this.setState(2);
        this.createPeriod();
    }

    private void startRenderers() throws Exception {
        this.restartWallClock();
        for (BaseRenderer renderer : this.enabled) {
            if (renderer.getState() == 1) {
                renderer.start();
            }
        }
    }

    private void stopRenderers() throws Exception {
        this.positionUs = this.currentPositionUs();
        for (BaseRenderer renderer : this.enabled) {
            if (renderer.getState() == 2) {
                renderer.stop();
            }
        }
    }

    /** Disables every enabled renderer, even when one fails, and keeps the position they reached. */
    private void disableRenderers() throws Exception {
        this.positionUs = this.currentPositionUs();
        this.clock = null;
        Exception first = null;
        for (BaseRenderer renderer : this.enabled) {
            try {
                renderer.disable();
            } catch (Exception e) {
                first = first == null ? e : first;
            }
        }
        this.enabled.clear();
        if (first != null) {
            throw first;
        }
    }

    private void releasePeriod() throws Exception {
        try {
            this.disableRenderers();
        } finally {
            if (this.period != null) {
                MediaPeriod period = this.period;
                this.period = null;
                this.periodUid = null;
                this.prepared = false;
                this.source.releasePeriod(period);
            }
        }
    }

    /** A source's I/O failure is a source error (0), a renderer's PlaybackException keeps its type 1. */
    private void fail(Exception e) {
        N4.d_2 error = e instanceof N4.d_2 ? (N4.d_2) e : new N4.d_2(e instanceof IOException ? 0 : 2, e);
        for (EventListener listener : this.listeners) {
            listener.onPlayerError(error);
        }
        try {
            this.releasePeriod();
        } catch (Exception ignored) {
            // The first error is the one reported.
        }
        this.setState(1);
        this.event(listener -> listener.E(error));
    }

    private void setState(int state) {
        this.state = state;
        this.postStateEvent();
    }

    /**
     * L is told once a state differs from the one last told. A state from before a seek (or prepare)
     * that was asked for since is not told, as k() shows the seek's target: the seek posts its own.
     */
    private void postStateEvent() {
        boolean playWhenReady = this.playWhenReady;
        int state = this.state;
        int seeks = this.seeksDone;
        this.eventHandler.post(() -> {
            if (this.released || seeks != this.seeksRequested.get()
                || playWhenReady == this.toldPlayWhenReady && state == this.toldState) {
                return;
            }
            this.toldPlayWhenReady = playWhenReady;
            this.toldState = state;
            for (r_2.a_2 listener : this.eventListeners) {
                listener.L(playWhenReady, state);
            }
        });
    }

    private void deliver(Message... messages) throws PlaybackException {
        for (Message message : messages) {
            if (message != null) {
                message.target.onMessage(message.type, message.payload);
            }
        }
    }

    private long currentPositionUs() {
        MediaClock clock = this.clock;
        if (clock != null) {
            return clock.getPositionUs();
        }
        return this.state == 3 && this.playWhenReady
            ? this.wallPositionUs + nowUs() - this.wallStartUs : this.positionUs;
    }

    private void restartWallClock() {
        this.wallPositionUs = this.positionUs;
        this.wallStartUs = nowUs();
    }

    private void updateWindow() {
        Timeline timeline = this.timeline;
        if (timeline != null && this.windowIndex < timeline.getWindowCount()) {
            Timeline.Window window = timeline.getWindow(this.windowIndex, new Timeline.Window(), false, 0);
            this.windowDurationUs = window.durationUs;
            this.windowSeekable = window.isSeekable;
            this.windowDynamic = window.isDynamic;
        } else {
            this.windowDurationUs = TIME_UNSET;
            this.windowSeekable = false;
            this.windowDynamic = false;
        }
    }

    private long defaultPositionUs(int windowIndex) {
        Timeline timeline = this.timeline;
        return timeline != null && windowIndex < timeline.getWindowCount()
            ? timeline.getWindow(windowIndex, new Timeline.Window(), false, 0).defaultPositionUs : 0;
    }

    private BaseRenderer renderer(int index) {
        return (BaseRenderer) this.renderers[index];
    }

    /** Posts the work of a tick every 10 ms while buffering or playing, from a plain thread in real time. */
    private void tick() {
        while (!this.released) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            int state = this.state;
            if ((state == 2 || state == 3 && this.playWhenReady) && !this.handler.hasCallbacks(this.work)) {
                this.handler.post(this.work);
            }
        }
    }

    private static long nowUs() {
        return System.nanoTime() / 1000;
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
