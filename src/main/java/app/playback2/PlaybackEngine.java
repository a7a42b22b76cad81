/*
 * Drives a queue-based media player. It builds the renderers and the player on the looper of the
 * Handler it is given, hands the player a QueueMediaSource built from the queue, and keeps its own
 * copy of the current index, entry, window count, seek state and position. Callbacks from the
 * player, track selector, provider and queue update that state. Every outward notification is
 * posted to eventHandler as a Message with a small integer what code, and handleMessage turns it
 * into PlayerListener calls. Seeks and play requests made before anything is prepared wait in
 * pendingSeekMs and pendingPlayWhenReady until prepareCurrentItem applies them. After state 4 the
 * player is reset, and once state 1 follows, message 18 makes advanceToNext prepare the first
 * playable entry.
 */
package app.playback2;

import app.media.MediaItem;
import app.media.MediaParseException;
import app.media.PlayerError;
import app.media.PlayerErrorInfo;
import app.media.PlayerSettings;
import app.media.QueueEntry;
import app.media.AudioSinkInitException;

import N4.m_2;
import N4.r_2;
import N4.s_2;
import N4.v_2;

import player.Timeline;

import a5.n_2;

import app.selection.TrackSelector;
import app.provider.Provider;
import app.license.LicenseManager;
import app.cache.AssetResolver;
import app.cache.CacheReader;
import app.playback.metadata.MetadataLoader;
import app.playback.asset.AssetRequestManager;
import app.playback.asset.AssetSource;
import app.playback.asset.BandwidthEstimator;
import app.playback.asset.FlavorSelector;
import app.playback.asset.QueueMediaSource;
import app.drm.DrmRendererFactory;
import app.device.DeviceInfoProvider;
import app.messages.MessageExtras;
import reporting.ItemUpdate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.Surface;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implements the callback interfaces of the player, renderers, queue, provider and track selector,
 * so this one object receives all of their events. As a Handler.Callback it also serves
 * eventHandler, playerHandler and debugHandler.
 */
public final class PlaybackEngine implements Handler.Callback,
    O4.e_2,
    p5.f_2,
    r_2.a_2,
    MusicPlayer,
    AssetSource.AssetErrorListener,
    Provider.ProviderListener,
    TrackSelector.Listener,
    com.apple.android.music.playback.queue.PlaybackQueue.QueueListener {
    public final PlaybackEnvironment environment;
    /**
     * Holds PlayerListener objects in a CopyOnWriteArraySet. handleMessage therefore iterates a
     * snapshot, so a listener added during dispatch does not disturb the loop, and adding the same
     * listener twice keeps one copy.
     */
    public final Set listeners;
    /**
     * Runs on the looper of the Handler passed to the constructor, with this object as its
     * callback. Every listener notification is posted here and dispatched by handleMessage, so
     * listeners are called on that looper's thread.
     */
    public final Handler eventHandler;
    public final N4.e_2 exoPlayer;
    public final TrackSelector textOutput;
    public final m5.b_2 trackSelector;
    public final AssetSource licenseManager;
    public final BandwidthEstimator bandwidthEstimator;
    public final CacheReader cacheReader;
    public final MetadataLoader metadataLoader;
    public final Provider metadataOutput;
    /**
     * Five renderers in the order built by createRenderers; setVolume and setVideoSurface pick
     * entries from this array by their j() value.
     */
    public final s_2[] renderers;
    public final UUID drmUuid;
    /**
     * These counts size the message arrays in setVolume and setVideoSurface, so they must equal
     * the number of renderers whose j() is 1 or 2.
     */
    public final int audioRendererCount;
    public final int videoRendererCount;
    public final AssetRequestManager assetRequestManager;
    public final AssetResolver assetResolver;
    public final com.apple.android.music.playback.queue.PlaybackQueue queue;
    /**
     * Built on the Looper returned by exoPlayer.a() and given to the queue, so it can only be
     * created after exoPlayer.
     */
    public final Handler playerHandler;
    /**
     * playWhenReady and playbackState mirror the values last passed to L. L compares incoming
     * values with these to decide which messages to send.
     */
    public volatile boolean playWhenReady;
    public volatile int playbackState;
    public float volume;
    /**
     * A seek asked for while no window exists, or -1 for none; prepareCurrentItem applies it and
     * clears it.
     */
    public long pendingSeekMs;
    /**
     * seekStartPosition and seekTargetPosition pair the position before a seek with its target.
     * Both are -1 outside a seek and travel with messages 14 and 15.
     */
    public long seekStartPosition;
    public long seekTargetPosition;
    /**
     * A saved position (-1 for none), set by stop and reloadQueue. prepareCurrentItem uses it when
     * no pending seek exists.
     */
    public long resumePosition;
    public Surface outputSurface;
    public int videoWidth;
    public int videoHeight;
    public float videoPixelRatio;
    /**
     * A synchronized LinkedHashSet, so tracks keep their insertion order; updateCaptionTracks
     * rebuilds it inside a synchronized block.
     */
    public final Set captionTracks;
    /**
     * The engine's view of the playing entry, -1 when there is none. getNextIndex,
     * getPreviousIndex, skipBy and setRate fall back to queue.getCurrentIndex() when it is -1.
     */
    public volatile int currentIndex;
    /**
     * Stays 0 until z reports a timeline. play, seekTo, getCurrentPosition and getPlaybackSpeed
     * treat 0 as nothing prepared yet.
     */
    public volatile int windowCount;
    public volatile long currentItemId;
    public volatile QueueEntry currentItem;
    public volatile boolean isSeekable;
    public volatile boolean isLive;
    /**
     * The play flag that prepareCurrentItem and onQueueItemsChanged pass to exoPlayer.a.
     */
    public boolean pendingPlayWhenReady;
    public Handler debugHandler;
    /**
     * Lets E skip reporting an error whose message equals the previous one; L and onQueueReplaced
     * clear it.
     */
    public Exception lastError;
    /**
     * The position attached to message 10 by notifyItemTransition, -1 when unknown. Callers set it
     * right before sending the notification.
     */
    public long lastKnownPosition;

    /**
     * Runs when the index changes, or when force is true. The transition message for the previous
     * entry goes out before the fields switch, so it carries the old entry and lastKnownPosition.
     */
    private void setCurrentIndex(int index, boolean force) {
        if (this.currentIndex != index || force) {
            int previous = this.currentIndex;
            if (index != -1) {
                this.notifyItemTransition(this.queue.getEntry(previous));
            }
            this.currentIndex = index;
            this.queue.setCurrentIndex(this.currentIndex);
            // The id and entry are read from the queue after its index is set, so the cached
            // fields match the queue. Message 4 then carries the old index in arg1 and the new one
            // in arg2.
            this.currentItemId = this.queue.getEntryId(this.currentIndex);
            this.currentItem = this.queue.getEntry(this.currentIndex);
            this.eventHandler.obtainMessage(4, previous, this.currentIndex).sendToTarget();
            this.eventHandler.obtainMessage(6, this.queue.getUpcomingEntries()).sendToTarget();
            // Reset after the switch so the same position is not attached to a later transition
            // message.
            this.lastKnownPosition = -1L;
        }
    }

    /**
     * Loads the queue's current entry into the player, or resets the player when the queue has no
     * current entry. The start position is pendingSeekMs first, then resumePosition, then d(index)
     * when index is above 0; otherwise nothing is set. Example: pendingSeekMs -1, resumePosition
     * 42000 and index 3 give g(3, 42000), and resumePosition becomes -1.
     */
    public final void prepareCurrentItem() {
        int index = this.queue.getCurrentIndex();
        // G(0, 0, 0, 1.0F) resets the stored video size. Message 13 is sent only if the old width
        // or height was not 0.
        this.G(0, 0, 0, 1.0F);
        if (index == -1) {
            this.currentItem = null;
            // The reset runs only when the stored state is not 1, which stateName calls IDLE. The
            // index is then refreshed through updateIndexFromTimeline with reason -1, which does
            // not force setCurrentIndex.
            if (this.playbackState != 1) {
                this.exoPlayer.e();
                this.updateIndexFromTimeline(v_2.a, -1);
            }
        } else {
            // The window count and flags are cleared before the new source is set. Until z reports
            // the timeline, seekTo stores its target instead of seeking, and getCurrentPosition
            // returns -1.
            this.windowCount = 0;
            this.isSeekable = false;
            this.isLive = false;
            this.exoPlayer.c(new QueueMediaSource(this.queue, this.metadataLoader, this.assetResolver,
                this.assetRequestManager, this.licenseManager, null, this.environment));
            if (this.pendingSeekMs != -1L) {
                // The seek start is read from the player before the new position is applied, and
                // message 14 announces the seek before g() runs.
                this.seekStartPosition = this.exoPlayer.k();
                this.seekTargetPosition = this.pendingSeekMs;
                this.eventHandler.obtainMessage(14, Pair.create(this.seekStartPosition, this.seekTargetPosition)).sendToTarget();
                this.exoPlayer.g(index, this.pendingSeekMs);
                // The seek takes the resume position's place, so a later prepare does not use it.
                this.resumePosition = -1L;
            } else if (this.resumePosition != -1L) {
                this.exoPlayer.g(index, this.resumePosition);
                this.resumePosition = -1L;
            } else if (index > 0) {
                this.exoPlayer.d(index);
            }
            // Runs for every prepared entry, so the caller's play flag takes effect: true from
            // skipOnError and play, false from advanceToNext.
            this.exoPlayer.a(this.pendingPlayWhenReady);
        }
        // Cleared on both branches, so a stored seek is used at most once.
        this.pendingSeekMs = -1L;
    }

    /**
     * Runs from message 18 after playback ends. The first playable entry is prepared but not
     * started, because pendingPlayWhenReady is set to false. With no playable entry, only the
     * index is refreshed, without forcing.
     */
    public final void advanceToNext() {
        int next = this.queue.getFirstPlayableIndex();
        if (next != -1) {
            this.queue.setCurrentIndex(next);
            this.pendingPlayWhenReady = false;
            this.prepareCurrentItem();
        } else {
            this.updateIndexFromTimeline(v_2.a, -1);
        }
    }

    /**
     * Rebuilds captionTracks from trackSelector.f(). For each renderer index i whose
     * exoPlayer.f(i) is 3, each format in each group becomes a PlayerSettings through toTrackInfo,
     * and null results are skipped. When f() returns null, the set stays empty.
     */
    public final void updateCaptionTracks() {
        synchronized (this.captionTracks) {
            this.captionTracks.clear();
            m5.d_2.a_2 mapped = this.trackSelector.f();
            if (mapped != null) {
                int i = 0;
                while (i < mapped.a) {
                    int type = this.exoPlayer.f(i);
                    if (type == 3) {
                        n_2 groups = mapped.a(i);
                        int g = 0;
                        while (g < groups.a) {
                            a5.m_2 group = groups.b(g);
                            int f = 0;
                            while (f < group.a) {
                                PlayerSettings trackInfo = toTrackInfo(type, group.b(f));
                                if (trackInfo != null) {
                                    this.captionTracks.add(trackInfo);
                                }
                                ++f;
                            }
                            ++g;
                        }
                    }
                    ++i;
                }
            }
        }
        // Sent after the lock is released. The message carries the captionTracks set itself, not a
        // copy.
        this.eventHandler.obtainMessage(16, this.captionTracks).sendToTarget();
    }

    /**
     * getNextIndex uses queue.getNextIndex on the current index, the same lookup skipBy
     * uses when stepping forward. When it gives -1, nothing is skipped.
     */
    public final void skipOnError() {
        if (this.getNextIndex() == -1) {
            return;
        }
        this.skipBy(1);
        // Set after skipBy so the prepared entry starts playing as soon as it is ready.
        this.pendingPlayWhenReady = true;
        this.prepareCurrentItem();
    }

    /**
     * Returns the first group holding a format whose id equals trackId, or -1. A format whose id is
     * not a decimal integer (null included) is skipped, as toTrackInfo skips it.
     */
    public final int findGroupIndex(n_2 groups, int trackId) {
        int g = 0;
        while (g < groups.a) {
            a5.m_2 group = groups.b(g);
            int f = 0;
            while (f < group.a) {
                N4.j_2 format = group.b(f);
                try {
                    if (trackId == Integer.parseInt(format.a)) {
                        return g;
                    }
                } catch (NumberFormatException e) {
                    // not a caption track that toTrackInfo lists
                }
                ++f;
            }
            ++g;
        }
        return -1;
    }

    /**
     * Maps a player state and play flag to the listener state: 0 for any state other than 2, 3 or
     * 4; otherwise 1 when playWhenReady is true and 2 when it is false. Example: (3, true) gives
     * 1, (2, false) gives 2 and (1, true) gives 0.
     */
    public static int toPlayerState(int playbackState, boolean playWhenReady) {
        if (playbackState != 2 && playbackState != 3 && playbackState != 4) {
            return 0;
        }
        return playWhenReady ? 1 : 2;
    }

    /**
     * Passes 1 and 2 through and maps every other value to 0; for example, 5 gives 0.
     */
    private static int toRepeatMode(int repeatMode) {
        if (repeatMode != 1 && repeatMode != 2) {
            return 0;
        }
        return repeatMode;
    }

    /**
     * Returns null for any type other than 1, 2 or 3, and when format.a is not a decimal integer.
     * Example: type 3 with mime text/vtt gives renderType 4, while application/cea-708 keeps 3;
     * type 2 gives 2.
     */
    public static PlayerSettings toTrackInfo(int type, N4.j_2 format) {
        int renderType = -1;
        if (type != 1) {
            if (type != 2) {
                if (type == 3) {
                    // CEA-608/708 captions keep type 3, any other text track becomes 4
                    renderType = 3;
                    String mime = format.f;
                    if (!"application/cea-608".equals(mime) &&
                        !"application/cea-708".equals(mime) && !"application/x-mp4-cea-608".equals(mime)) {
                        renderType = 4;
                    }
                }
            } else {
                renderType = 2;
            }
        } else {
            renderType = 1;
        }
        if (renderType == -1) {
            return null;
        }
        try {
            int id = Integer.parseInt(format.a);
            return new PlayerSettings(renderType, id, format.y);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Posts message 10 with the entry, storing lastKnownPosition through MessageExtras;
     * handleMessage reads it back with MessageExtras.get. A null entry sends nothing.
     */
    public final void notifyItemTransition(QueueEntry queueItem) {
        if (queueItem != null) {
            Message message = this.eventHandler.obtainMessage(10, queueItem);
            MessageExtras.put(message, this.lastKnownPosition);
            message.sendToTarget();
        }
    }

    /**
     * The index is exoPlayer.h() when timeline is null or timeline.p() is false, and -1 otherwise.
     * Only reason 0 forces setCurrentIndex to run when the index is unchanged; every caller in
     * this class except v passes -1.
     */
    public final void updateIndexFromTimeline(v_2 timeline, int reason) {
        int index = timeline == null || !timeline.p() ? this.exoPlayer.h() : -1;
        this.setCurrentIndex(index, reason == 0);
    }

    /**
     * Construction order matters. createRenderers needs eventHandler and drmUuid, and createPlayer
     * needs the renderers and trackSelector. playerHandler needs exoPlayer. The asset, metadata
     * and queue objects need assetResolver, licenseManager and playerHandler.
     */
    public PlaybackEngine(PlaybackEnvironment environment, Handler handler) {
        FootHillSetup.configure(environment.getContext());
        this.environment = environment;
        this.listeners = new CopyOnWriteArraySet();
        this.metadataOutput = new Provider();
        this.textOutput = new TrackSelector();
        this.textOutput.registerListener(this);
        this.licenseManager = new LicenseManager(environment, this);
        this.metadataOutput.addListener(this);
        // Uses the given handler's looper, so listener calls land on the thread that owns it; the
        // player below is built on the same looper.
        this.eventHandler = new Handler(handler.getLooper(), this);
        DrmRendererFactory factory = DrmRendererFactory.getInstance();
        this.drmUuid = factory.init(DeviceInfoProvider.forContext(this.environment.getContext()), this.environment.getContext()).getUuid();
        this.renderers = createRenderers(this.environment.getContext(), this.eventHandler, this, this,
            this.metadataOutput, this.textOutput, this.drmUuid);
        // Counted once here; the renderer array is final, so the counts stay valid for setVolume
        // and setVideoSurface.
        this.audioRendererCount = countAudioRenderers(this.renderers);
        this.videoRendererCount = countVideoRenderers(this.renderers);
        this.trackSelector = new m5.b_2();
        this.exoPlayer = createPlayer(this.renderers, this.eventHandler.getLooper(),
            this.trackSelector, new BufferedLoadControl(this, environment));
        this.playerHandler = new Handler(this.exoPlayer.a(), this);
        // Seeds the mirrors from the player, so the first L call compares against the player's
        // real starting values.
        this.playWhenReady = this.exoPlayer.c();
        this.playbackState = this.exoPlayer.b();
        this.volume = 1.0F;
        this.pendingSeekMs = -1L;
        this.seekStartPosition = -1L;
        this.seekTargetPosition = -1L;
        this.resumePosition = -1L;
        this.outputSurface = null;
        this.videoHeight = 0;
        this.videoWidth = 0;
        this.videoPixelRatio = 0.0F;
        this.captionTracks = Collections.synchronizedSet(new LinkedHashSet());
        this.currentIndex = -1;
        this.windowCount = 0;
        this.currentItemId = -1L;
        this.currentItem = null;
        this.isSeekable = false;
        this.isLive = false;
        this.pendingPlayWhenReady = false;
        this.lastKnownPosition = -1L;
        this.bandwidthEstimator = new BandwidthEstimator(environment.getContext());
        this.assetResolver = new AssetResolver(environment);
        FlavorSelector flavorSelector = new FlavorSelector(environment, this.bandwidthEstimator);
        this.assetRequestManager = new AssetRequestManager(this.environment, this.assetResolver,
            flavorSelector, this.licenseManager, this);
        this.cacheReader = new CacheReader(this.assetResolver);
        this.metadataLoader = new MetadataLoader(environment, this.cacheReader,
            this.assetResolver, this.bandwidthEstimator);
        this.queue = new com.apple.android.music.playback.queue.PlaybackQueueManager(environment, this.assetResolver,
            this.playerHandler, handler);
        this.queue.addListener(this);
        // The queue is added as a second listener of metadataOutput, after this engine was
        // registered in the same way earlier.
        this.metadataOutput.addListener((Provider.ProviderListener) this.queue);
        // This object is handed to exoPlayer.m only after every field has its starting value.
        this.exoPlayer.m(this);
    }

    @Override
    public void setListener(MusicListener listener) {

    }

    /**
     * Queue item errors and queue errors both go out as a category 3 PlayerError through message
     * 3, without the duplicate check that E applies.
     */
    @Override
    public void onItemError(com.apple.android.music.playback.queue.PlaybackQueue queue,
                  com.apple.android.music.playback.queue.PlaybackQueueItem item, Exception e) {
        PlayerError error = new PlayerError(3, e);
        this.eventHandler.obtainMessage(3, error).sendToTarget();
    }

    /**
     * Uses only the first renderer index whose exoPlayer.f is 3. A null track calls
     * trackSelector.o(index, true). A track is applied by calling o(index, false) and then g with
     * an override for format 0 of the group that holds the track id. A track id found in no group
     * changes nothing.
     */
    @Override
    public void selectTrack(PlayerSettings track) {
        m5.d_2.a_2 mappedTrackInfo = this.trackSelector.f();
        if (mappedTrackInfo == null) {
            return;
        }
        int index = 0;
        while (true) {
            if (index >= this.exoPlayer.j()) {
                index = -1;
                break;
            }
            if (3 == this.exoPlayer.f(index)) {
                break;
            }
            index++;
        }
        if (track != null) {
            int trackId = track.getTrackId();
            if (index == -1) {
                return;
            }
            n_2 groups = mappedTrackInfo.a(index);
            int groupIndex = this.findGroupIndex(groups, trackId);
            if (groupIndex >= 0) {
                m5.d_2.b_2 override = new m5.d_2.b_2(new m5.c_2.a_2(),
                    groupIndex, 0);
                this.trackSelector.o(index, false);
                this.trackSelector.g(index, groups, override);
            }
        } else {
            this.trackSelector.o(index, true);
        }
    }

    /**
     * Code 3770 becomes a category 6 PlayerError that carries the item id under the key itemId;
     * any other code becomes category 0. Both go out through message 3.
     */
    @Override
    public void reportError(int errorCode, String itemId) {
        if (errorCode == 3770) {
            PlayerError error = new PlayerError(6, new PlayerErrorInfo("ERROR 3770 acquiring playback lease code: for item " + itemId, errorCode));
            error.putInfo("itemId", itemId);
            this.eventHandler.obtainMessage(3, error).sendToTarget();
        } else {
            PlayerError error = new PlayerError(0, new PlayerErrorInfo("ERROR MSG: " + itemId, errorCode));
            this.eventHandler.obtainMessage(3, error).sendToTarget();
        }
    }

    /**
     * Maps a player exception to recovery and a PlayerError by branching on playbackException.a.
     * For 0, it re-prepares and returns when isBehindLiveWindow matches while playing; otherwise
     * it skips ahead unless the error is a MediaParseException, then reports category 1. For 1, it
     * marks the current item failed, skips ahead, and reports category 2 for
     * AudioSinkInitException or 0 otherwise. For 2, it reports category 0 without skipping. Any
     * other value reports nothing.
     */
    @Override
    public void E(N4.d_2 playbackException) {
        int category = 1;
        Exception error;
        switch (playbackException.a) {
            case 0: {
                error = playbackException.g();
                // Recovery re-prepares the same entry and returns early, so no error is reported
                // for this case.
                if (isBehindLiveWindow(error) && this.playWhenReady) {
                    this.pendingPlayWhenReady = true;
                    this.prepareCurrentItem();
                    return;
                }
                // A MediaParseException gets no skip, but it is still reported below.
                if (error == null || !(error instanceof MediaParseException)) {
                    this.skipOnError();
                }
                break;
            }
            case 1: {
                error = playbackException.i();
                if (error instanceof AudioSinkInitException) {
                    // handleMessage answers message 19 by calling licenseManager.getName().
                    this.eventHandler.obtainMessage(19, error.getMessage()).sendToTarget();
                    category = 2;
                } else {
                    category = 0;
                }
                // The failing entry is marked in assetResolver before skipping, so the mark
                // applies to the item that failed and not the next one.
                QueueEntry current = this.getCurrentItem();
                if (current != null) {
                    MediaItem item = current.getItem();
                    this.assetResolver.markFailed(item);
                }
                this.skipOnError();
                break;
            }
            case 2: {
                error = playbackException.j();
                category = 0;
                break;
            }
            default: {
                error = null;
                category = 0;
                break;
            }
        }
        // Reported only when no earlier error is held or its message differs. Example: two errors
        // in a row with the same message text produce one message 3, until L sees
        // playing-and-ready or onQueueReplaced clears lastError.
        if (error != null && (this.lastError == null || !Objects.equals(this.lastError.getMessage(), error.getMessage()))) {
            PlayerError playerError = new PlayerError(category, error);
            this.eventHandler.obtainMessage(3, playerError).sendToTarget();
            this.lastError = error;
        }
    }

    /**
     * Stores and reports a new video size only when the width or height changes; a change of
     * pixelWidthHeightRatio alone is neither stored nor sent. Message 13 puts the width and height
     * in arg1 and arg2 and the boxed ratio in obj.
     */
    @Override
    public void G(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (width != this.videoWidth || height != this.videoHeight) {
            this.videoWidth = width;
            this.videoHeight = height;
            this.videoPixelRatio = pixelWidthHeightRatio;
            this.eventHandler.obtainMessage(13, width, height, pixelWidthHeightRatio).sendToTarget();
        }
    }

    @Override
    public void onQueueError(com.apple.android.music.playback.queue.PlaybackQueue queue, Exception e) {
        PlayerError error = new PlayerError(3, e);
        this.eventHandler.obtainMessage(3, error).sendToTarget();
    }

    /**
     * Removes pending message 17 from the old debugHandler, then picks the looper for the new one.
     * It uses the given handler's looper, else the calling thread's, else eventHandler's when the
     * caller has no looper. A null listener clears debugHandler.
     */
    @Override
    public void setDebugListener(SessionConfig debugListener, Handler handler) {
        if (this.debugHandler != null) {
            this.debugHandler.removeMessages(17);
        }
        if (debugListener == null) {
            this.debugHandler = null;
        } else if (handler == null) {
            if (Looper.myLooper() == null) {
                this.debugHandler = new Handler(this.eventHandler.getLooper(), this);
            } else {
                this.debugHandler = new Handler(Looper.myLooper(), this);
            }
        } else {
            this.debugHandler = new Handler(handler.getLooper(), this);
        }
    }

    /**
     * Ends a seek. Message 15 goes out only when seekTo or prepareCurrentItem recorded a target;
     * then all three seek fields return to -1.
     */
    @Override
    public void I() {
        if (this.seekTargetPosition != -1L) {
            this.eventHandler.obtainMessage(15, Pair.create(this.seekStartPosition, this.seekTargetPosition)).sendToTarget();
        }
        this.pendingSeekMs = -1L;
        this.seekStartPosition = -1L;
        this.seekTargetPosition = -1L;
    }

    /**
     * Queue mode changes are relayed as message 9 for shuffle and message 8 for repeat, with the
     * mode in arg1.
     */
    @Override
    public void onShuffleModeChanged(com.apple.android.music.playback.queue.PlaybackQueue queue, int shuffleMode) {
        this.eventHandler.obtainMessage(9, shuffleMode, 0).sendToTarget();
    }

    @Override
    public void onRepeatModeChanged(com.apple.android.music.playback.queue.PlaybackQueue queue, int repeatMode) {
        this.eventHandler.obtainMessage(8, repeatMode, 0).sendToTarget();
    }

    /**
     * Tracks player state changes. Entering state 4 records the position, sends the item
     * transition and calls exoPlayer.e(), with no state or buffering message. Other states send
     * message 1 when toPlayerState's result changes and message 5 when buffering starts or stops.
     * A move from 4 to 1 posts message 18, so advanceToNext runs on the event looper.
     */
    @Override
    public void L(boolean playWhenReady, int playbackState) {
        // Cleared once playback is running and ready, so the same error message can be reported
        // again later.
        if (playWhenReady && playbackState == 3) {
            this.lastError = null;
        }
        if (this.playWhenReady != playWhenReady || this.playbackState != playbackState) {
            switch (playbackState) {
                case 4: {
                    // Stops the end handling from repeating for a second call that only changes
                    // playWhenReady while the state stays 4.
                    if (this.playbackState == playbackState) break;
                    this.lastKnownPosition = this.getCurrentPosition();
                    this.notifyItemTransition(this.currentItem);
                    this.lastKnownPosition = -1L;
                    this.exoPlayer.e();
                    break;
                }
                default: {
                    int oldState = PlaybackEngine.toPlayerState(this.playbackState, this.playWhenReady);
                    int newState = PlaybackEngine.toPlayerState(playbackState, playWhenReady);
                    if (oldState != newState) {
                        this.eventHandler.obtainMessage(1, oldState, newState).sendToTarget();
                    }
                    // Example: 2 to 3 sends arg1 0, 3 to 2 sends arg1 1, and 1 to 3 sends nothing,
                    // because neither state is 2.
                    if ((this.playbackState == 2 || playbackState == 2) && this.playbackState != playbackState) {
                        int isBuffering = playbackState == 2 ? 1 : 0;
                        this.eventHandler.obtainMessage(5, isBuffering, 0).sendToTarget();
                    }
                    if (playbackState == 1) {
                        this.windowCount = 0;
                        this.isSeekable = false;
                        this.isLive = false;
                        // this.playbackState still holds the old state here, because the fields
                        // are updated only after the switch.
                        if (this.playbackState == 4) {
                            this.eventHandler.sendEmptyMessage(18);
                        }
                    }
                }
            }
            // Updated last, after both branches have compared against the old values.
            this.playWhenReady = playWhenReady;
            this.playbackState = playbackState;
        }
    }

    /**
     * With no current queue entry, the player is reset and the index cleared. Reason 7 adopts the
     * queue's current entry id and applies pendingPlayWhenReady. Otherwise, if the entry id
     * changed and its index lies within the prepared windows, the player moves there with
     * d(index); for example, windowCount 5 and index 7 cause no move. Message 6 goes out in every
     * case.
     */
    @Override
    public void onQueueItemsChanged(com.apple.android.music.playback.queue.PlaybackQueue queue, int reason) {
        int index = queue.getCurrentIndex();
        long entryId = queue.getEntryId(index);
        if (index == -1) {
            this.currentItem = null;
            this.exoPlayer.e();
            this.updateIndexFromTimeline(v_2.a, -1);
        } else if (reason == 7) {
            this.currentItemId = entryId;
            this.exoPlayer.a(this.pendingPlayWhenReady);
        } else if (entryId != this.currentItemId && index >= 0 && index < this.windowCount) {
            this.exoPlayer.d(index);
        }
        this.eventHandler.obtainMessage(6, queue.getUpcomingEntries()).sendToTarget();
    }

    /**
     * Sends message kind 1 with the surface to each renderer whose j() is 2. It uses exoPlayer.e
     * when replacing a different non-null surface and exoPlayer.b otherwise. Example: a first call
     * with S uses b, a call with T then uses e, a repeated call with T uses b, and a call with
     * null after T uses e.
     */
    @Override
    public void setVideoSurface(Surface surface) {
        int renderCount = this.renderers.length;
        N4.e_2.b_2[] playerMessages = new N4.e_2.b_2[this.videoRendererCount];
        int messageIndex = 0;
        for (int i = 0; i < renderCount; ++i) {
            s_2 renderer = this.renderers[i];
            if (renderer.j() != 2) continue;
            playerMessages[messageIndex++] = new N4.e_2.b_2(renderer, 1, surface);
        }
        if (this.outputSurface != null && this.outputSurface != surface) {
            this.exoPlayer.e(playerMessages);
        } else {
            this.exoPlayer.b(playerMessages);
        }
        this.outputSurface = surface;
    }

    /**
     * Walks the cause chain from throwable and returns true at the first a5.b_2; a null throwable
     * gives false.
     */
    public static boolean isBehindLiveWindow(Throwable throwable) {
        while (throwable != null) {
            if (throwable instanceof a5.b_2) {
                return true;
            }
            throwable = throwable.getCause();
        }
        return false;
    }

    /**
     * Builds five renderers in a fixed order: the renderer DrmRendererFactory creates for drmUuid,
     * then the audio, video, metadata and text renderers, all tied to handler or its looper. The
     * audio and video renderers share the selector V4.c_2.a.
     */
    public static s_2[] createRenderers(Context context, Handler handler, O4.e_2 audioRendererEventListener,
                                        p5.f_2 videoRendererEventListener, W4.e_2 metadataOutput,
                                        e5.j_2 textOutput, UUID drmUuid) {
        V4.c_2 codecSelector = V4.c_2.a;
        O4.j_2 audioRenderer = new O4.j_2(codecSelector, handler, audioRendererEventListener);
        F5.c_2 videoRenderer = new F5.c_2(
            context, codecSelector, 0L, handler, videoRendererEventListener, -1);
        return new s_2[]{DrmRendererFactory.getInstance().forUuid(drmUuid).createRenderer(handler, audioRendererEventListener, context),
            audioRenderer, videoRenderer, new W4.f_2(metadataOutput, handler.getLooper()),
            new D5.h_2(textOutput, handler.getLooper())};
    }

    public static N4.e_2 createPlayer(s_2[] renderers, Looper looper, m5.b_2 trackSelector, m_2 loadControl) {
        return N4.f_2.a(renderers, trackSelector, loadControl, looper);
    }

    /**
     * Counts renderers whose j() is 1; setVolume fills its array with the same test, so the count
     * and the array stay in step.
     */
    public static int countAudioRenderers(s_2[] renderers) {
        int audioRendererCount = 0;
        for (s_2 renderer : renderers) {
            if (renderer.j() != 1) continue;
            ++audioRendererCount;
        }
        return audioRendererCount;
    }

    /**
     * Counts renderers whose j() is 2; setVideoSurface fills its array with the same test.
     */
    public static int countVideoRenderers(s_2[] renderers) {
        int videoRendererCount = 0;
        for (s_2 renderer : renderers) {
            if (renderer.j() != 2) continue;
            ++videoRendererCount;
        }
        return videoRendererCount;
    }

    /**
     * Returns an empty string for any value outside 1 to 4.
     */
    public static String stateName(int playbackState) {
        switch (playbackState) {
            case 1:
                return "IDLE";
            case 2:
                return "BUFFERING";
            case 3:
                return "READY";
            case 4:
                return "ENDED";
        }
        return "";
    }

    /**
     * Handles a new timeline. The index is refreshed first, then windowCount comes from
     * timeline.a(). isSeekable and isLive come from exoPlayer.m() and exoPlayer.l(), and only when
     * timeline.p() is false. Message 2 goes out when there is at least one window and a current
     * item.
     */
    @Override
    public void z(v_2 timeline, Object manifest) {
        this.updateIndexFromTimeline(timeline, -1);
        this.windowCount = timeline.a();
        this.isSeekable = !timeline.p() && this.exoPlayer.m();
        this.isLive = !timeline.p() && this.exoPlayer.l();
        if (this.windowCount != 0 && this.currentItem != null) {
            this.eventHandler.obtainMessage(2).sendToTarget();
        }
    }

    /**
     * On a track change, raises lastKnownPosition to the current position, never lowering it, then
     * rebuilds the caption tracks. Example: a stored 5000 with position 3000 keeps 5000; a stored
     * -1 with position 8000 gives 8000.
     */
    @Override
    public void k(n_2 groups, m5.f_2 selections) {
        long contentPosition = this.getCurrentPosition();
        if (contentPosition > this.lastKnownPosition) {
            this.lastKnownPosition = contentPosition;
        }
        this.updateCaptionTracks();
    }

    /**
     * Applies only when queue.canSetRepeatMode() is true. The mode passed to the player is limited
     * to 0, 1 or 2.
     */
    @Override
    public void setRepeatMode(int repeatMode) {
        if (this.canSetRepeatMode()) {
            this.queue.setRepeatMode(repeatMode);
            this.exoPlayer.a(PlaybackEngine.toRepeatMode(repeatMode));
        }
    }

    /**
     * Passes id to queue.prepareEntry for currentIndex, or for the queue's own index when
     * currentIndex is -1.
     */
    @Override
    public void setRate(int id) {
        int index = this.currentIndex != -1 ? this.currentIndex : this.queue.getCurrentIndex();
        this.queue.prepareEntry(index, id);
    }

    /**
     * Resets the stored video size to 0 by 0, as prepareCurrentItem does.
     */
    @Override
    public void y(P4.e_2 counters) {
        this.G(0, 0, 0, 1.0F);
    }

    /**
     * Only an update to the entry whose id equals currentItemId is relayed, as message 12.
     */
    @Override
    public void onEntryUpdated(com.apple.android.music.playback.queue.PlaybackQueue queue, QueueEntry queueItem) {
        if (queueItem.getId() == this.currentItemId) {
            this.eventHandler.obtainMessage(12, queueItem).sendToTarget();
        }
    }

    /**
     * An index of -1 from queue.findEntryIndex is ignored; any other index is passed to
     * movePlaybackIndex as the target index.
     */
    @Override
    public void skipToEntry(long entryId) {
        int index = this.queue.findEntryIndex(entryId);
        if (index != -1) {
            this.movePlaybackIndex(index);
        }
    }

    /**
     * Returns exoPlayer.d().a only while windows exist, playWhenReady is set and the state is 2 or
     * 3; otherwise it returns 0.
     */
    @Override
    public float getPlaybackSpeed() {
        if (this.windowCount == 0) {
            return 0.0f;
        }
        if (this.playbackState != 3 && this.playbackState != 2 || !this.playWhenReady) {
            return 0.0f;
        }
        return this.exoPlayer.d().a;
    }

    @Override
    public QueueEntry getItemAt(int index) {
        return this.queue.getEntry(index);
    }

    /**
     * offset is a step relative to the current index, and 0 does nothing. Example: index 2 and offset
     * 1 try queue.resolveIndex(3); if queue.isPlayable rejects that, queue.getNextIndex is used
     * going forward or queue.getPreviousIndex going back.
     */
    @Override
    public void skipBy(int offset) {
        if (offset == 0) {
            return;
        }
        // seek is true when an entry is current and the stored state is not 1. In that case the
        // player moves with d(newIndex), and currentIndex changes later through
        // updateIndexFromTimeline. Otherwise the queue and cached fields are set here, and
        // messages 4 and 6 go out directly.
        boolean seek = this.currentIndex != -1 && this.playbackState != 1;
        int index = seek ? this.currentIndex : this.queue.getCurrentIndex();
        int newIndex = this.queue.resolveIndex(index + offset);
        if (!this.queue.isPlayable(newIndex)) {
            newIndex = offset > 0 ? this.queue.getNextIndex(newIndex) : this.queue.getPreviousIndex(newIndex);
        }
        // Nothing happens when the resolved index equals the current one or when no playable index
        // is found.
        if (newIndex != index && newIndex != -1) {
            if (seek) {
                // Recorded before moving, so the next transition message carries the position
                // reached in the old entry.
                this.lastKnownPosition = this.getCurrentPosition();
                this.exoPlayer.d(newIndex);
            } else {
                this.queue.setCurrentIndex(newIndex);
                this.currentIndex = newIndex;
                this.currentItemId = this.queue.getEntryId(newIndex);
                this.currentItem = this.queue.getEntry(newIndex);
                this.eventHandler.obtainMessage(4, index, newIndex).sendToTarget();
                this.eventHandler.obtainMessage(6, this.queue.getUpcomingEntries()).sendToTarget();
            }
            // A pending seek belongs to the old entry, so it is dropped.
            this.pendingSeekMs = -1L;
        }
    }

    /**
     * The value is stored in volume and sent as message kind 2 to each renderer whose j()
     * is 1. The array is sized by audioRendererCount.
     */
    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        N4.e_2.b_2[] messages = new N4.e_2.b_2[this.audioRendererCount];
        int length = this.renderers.length;
        int messageIndex = 0;
        for (int i = 0; i < length; i++) {
            s_2 renderer = this.renderers[i];
            if (renderer.j() == 1) {
                messages[messageIndex] = new N4.e_2.b_2(renderer, 2, volume);
                messageIndex++;
            }
        }
        // Always sent through exoPlayer.b, whereas setVideoSurface sometimes uses exoPlayer.e.
        this.exoPlayer.b(messages);
    }

    /**
     * Steps back from currentIndex, or from the queue's index when currentIndex is -1;
     * getNextIndex does the same going forward.
     */
    @Override
    public int getPreviousIndex() {
        if (this.currentIndex != -1) {
            return this.queue.getPreviousIndex(this.currentIndex);
        }
        return this.queue.getPreviousIndex(this.queue.getCurrentIndex());
    }

    @Override
    public int getPlayerState() {
        return PlaybackEngine.toPlayerState(this.playbackState, this.playWhenReady);
    }

    /**
     * Returns -1 when there is no current index, when live, or when the player throws
     * IndexOutOfBoundsException and no entry is known. The value Timeline.TIME_UNSET is treated
     * as unknown and replaced by the entry's duration.
     */
    @Override
    public long getDuration() {
        if (this.currentIndex < 0) {
            return -1L;
        }
        if (this.isLive) {
            return -1L;
        }
        try {
            // With no windows, the player is not asked, and the entry's stored duration is used
            // instead.
            long duration = this.windowCount > 0 ? this.exoPlayer.i() : Timeline.TIME_UNSET;
            if (duration == Timeline.TIME_UNSET) {
                QueueEntry item = this.getCurrentItem();
                if (item != null) {
                    return item.getItem().getDuration();
                }
                return -1L;
            }
            return duration;
        } catch (IndexOutOfBoundsException e) {
            QueueEntry item = this.getCurrentItem();
            if (item != null) {
                return item.getItem().getDuration();
            }
            return -1L;
        }
    }

    /**
     * The target is queue.resolveIndex(targetIndex). When queue.isPlayable rejects it, the sign of
     * targetIndex + index picks the fallback: positive uses queue.getNextIndex, negative uses
     * queue.getPreviousIndex, zero keeps the target. Example: index 3, targetIndex 0 gives
     * resolveIndex(0), and 0 + 3 > 0 selects getNextIndex.
     */
    public void movePlaybackIndex(int targetIndex) {
        int newIndex;
        // Uses the same seek rule and update paths as skipBy; only the target and the fallback
        // direction differ.
        boolean seek = this.currentIndex != -1 && this.playbackState != 1;
        int index = seek ? this.currentIndex : this.queue.getCurrentIndex();
        newIndex = this.queue.resolveIndex(targetIndex);
        if (!this.queue.isPlayable(newIndex)) {
            newIndex = targetIndex + index > 0 ? this.queue.getNextIndex(newIndex) : (targetIndex + index < 0 ? this.queue.getPreviousIndex(newIndex) : newIndex);
        }
        if (newIndex != index && newIndex != -1) {
            if (seek) {
                this.lastKnownPosition = this.getCurrentPosition();
                this.exoPlayer.d(newIndex);
            } else {
                this.queue.setCurrentIndex(newIndex);
                this.currentIndex = newIndex;
                this.currentItemId = this.queue.getEntryId(newIndex);
                this.currentItem = this.queue.getEntry(newIndex);
                this.eventHandler.obtainMessage(4, index, newIndex).sendToTarget();
                this.eventHandler.obtainMessage(6, this.queue.getUpcomingEntries()).sendToTarget();
            }
            this.pendingSeekMs = -1L;
        }
    }

    /**
     * Returns -1 with no windows, when live, on the value Timeline.TIME_UNSET, or on
     * IndexOutOfBoundsException.
     */
    @Override
    public long getCurrentPosition() {
        if (this.windowCount == 0) {
            return -1L;
        }
        if (this.isLive) {
            return -1L;
        }
        try {
            long position = this.exoPlayer.k();
            return position != Timeline.TIME_UNSET ? position : -1L;
        } catch (IndexOutOfBoundsException e) {
            return -1L;
        }
    }

    public QueueEntry getCurrentItem() {
        return this.currentItem;
    }

    /**
     * Refreshes the index from exoPlayer.n(). Reason 0 forces setCurrentIndex to run and send its
     * messages even when the index is unchanged.
     */
    @Override
    public void v(int reason) {
        this.updateIndexFromTimeline(this.exoPlayer.n(), reason);
    }

    /**
     * When isContentReady holds, the target is clamped to 0..exoPlayer.i() and applied at once,
     * after message 14. Example: with i() 60000, a positionMs of 90000 seeks to 60000 and -500
     * seeks to 0. With no windows, the unclamped value waits in pendingSeekMs. With windows but a
     * live or unseekable entry, the call does nothing.
     */
    @Override
    public void seekTo(long positionMs) {
        if (this.isContentReady()) {
            long seekPosition = Math.max(0L, Math.min(positionMs, this.exoPlayer.i()));
            this.seekStartPosition = this.exoPlayer.k();
            this.seekTargetPosition = seekPosition;
            this.eventHandler.obtainMessage(14, Pair.create(this.seekStartPosition, this.seekTargetPosition)).sendToTarget();
            this.exoPlayer.a(seekPosition);
        } else if (this.windowCount == 0) {
            this.pendingSeekMs = positionMs;
        }
    }

    @Override
    public void removeEntry(long entryId) {
        this.queue.removeEntry(entryId);
    }

    @Override
    public void moveEntry(long entryId, long targetEntryId, int mode) {
        this.queue.moveEntry(entryId, targetEntryId, mode);
    }

    @Override
    public boolean isLive() {
        return this.isLive;
    }

    @Override
    public int getShuffleMode() {
        return this.queue.getShuffleMode();
    }

    @Override
    public int getNextIndex() {
        if (this.currentIndex != -1) {
            return this.queue.getNextIndex(this.currentIndex);
        }
        return this.queue.getNextIndex(this.queue.getCurrentIndex());
    }

    @Override
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    @Override
    public int getRepeatMode() {
        return this.queue.getRepeatMode();
    }

    @Override
    public boolean canSetRepeatMode() {
        return this.queue.canSetRepeatMode();
    }

    /**
     * Only mode 1 turns shuffle on in the player; every other value turns it off. Nothing changes
     * when the queue refuses shuffle changes.
     */
    @Override
    public void setShuffleMode(int shuffleMode) {
        if (this.canSetShuffleMode()) {
            this.queue.setShuffleMode(shuffleMode);
            boolean shuffleModeEnabled = shuffleMode == 1;
            this.exoPlayer.h(shuffleModeEnabled);
        }
    }

    @Override
    public boolean canSetShuffleMode() {
        return this.queue.canSetShuffleMode();
    }

    /**
     * Clears any stored seek and records the play flag before adding, so a following
     * prepareCurrentItem, or onQueueItemsChanged with reason 7, uses this flag.
     */
    @Override
    public void prepare(com.apple.android.music.playback.queue.PlaybackQueueItem item, int insertionType, boolean playWhenReady) {
        this.pendingSeekMs = -1L;
        this.pendingPlayWhenReady = playWhenReady;
        this.queue.addItem(item, insertionType);
    }

    /**
     * Unlike prepare, leaves pendingSeekMs and pendingPlayWhenReady unchanged.
     */
    @Override
    public void addItem(com.apple.android.music.playback.queue.PlaybackQueueItem item, int insertionType) {
        this.queue.addItem(item, insertionType);
    }

    /**
     * Gates seekTo and the position saves in pause, stop and release: the entry must be seekable
     * and not live.
     */
    public boolean isContentReady() {
        return this.isSeekable && !this.isLive;
    }

    @Override
    public void requestItem(ItemUpdate update, int index) {
        this.queue.requestItem(update, index);
    }

    /**
     * The saved position for queue.getCurrentIndex() is loaded into resumePosition and consumed by
     * the next prepareCurrentItem.
     */
    @Override
    public void reloadQueue() {
        this.queue.reloadQueue();
        int index = this.queue.getCurrentIndex();
        long itemId = this.queue.getEntryId(index);
        this.resumePosition = PlaybackPropertyStore.loadPosition(this.environment, itemId);
    }

    /**
     * Message 7 carries itemType and insertionType in arg1 and arg2, and the boxed containerType
     * in obj. handleMessage passes containerType to onQueueItemAdded first, then itemType and
     * insertionType.
     */
    @Override
    public void onItemAdded(com.apple.android.music.playback.queue.PlaybackQueue queue, int itemType, int insertionType, int containerType) {
        this.eventHandler.obtainMessage(7, itemType, insertionType, containerType).sendToTarget();
    }

    /**
     * With windows, sets the play flag only if it is not already set. Without windows but with
     * queued items, prepares the current entry set to play. With neither, nothing happens.
     */
    @Override
    public void play() {
        if (this.windowCount > 0) {
            if (!this.playWhenReady) {
                this.exoPlayer.a(true);
            }
        } else if (this.queue.getItemCount() > 0) {
            this.pendingPlayWhenReady = true;
            this.prepareCurrentItem();
        }
    }

    @Override
    public void updateMetadata(List items) {
        this.eventHandler.obtainMessage(11, items).sendToTarget();
    }

    @Override
    public void onEntriesUpdated(List entries) {

    }

    /**
     * Acts only while playing with windows present. The position is saved for currentItemId only
     * when the content is seekable and not live.
     */
    @Override
    public void pause() {
        if (this.playWhenReady && this.windowCount > 0) {
            this.exoPlayer.a(false);
            if (this.isContentReady()) {
                PlaybackPropertyStore.savePosition(this.environment, this.currentItemId, this.exoPlayer.k());
            }
        }
    }

    /**
     * The position is read and the transition sent before exoPlayer.e(). When isContentReady
     * holds, the same value is saved and kept as resumePosition, so the next prepareCurrentItem
     * without a pending seek starts there.
     */
    @Override
    public void stop() {
        this.pendingSeekMs = -1L;
        this.lastKnownPosition = this.getCurrentPosition();
        this.notifyItemTransition(this.currentItem);
        this.exoPlayer.e();
        if (this.isContentReady()) {
            PlaybackPropertyStore.savePosition(this.environment, this.currentItemId, this.lastKnownPosition);
            this.resumePosition = this.lastKnownPosition;
        }
    }

    /**
     * Saves the position when an entry id is known and the content is ready, then sends the final
     * transition. It then calls exoPlayer.e() and f(), closes the cache reader, releases the queue
     * and unregisters the bandwidth estimator.
     */
    @Override
    public void release() {
        this.lastKnownPosition = this.getCurrentPosition();
        if (this.currentItemId != -1L && this.isContentReady()) {
            PlaybackPropertyStore.savePosition(this.environment, this.currentItemId, this.lastKnownPosition);
        }
        this.notifyItemTransition(this.currentItem);
        this.exoPlayer.e();
        this.exoPlayer.f();
        this.cacheReader.close();
        this.queue.release();
        this.bandwidthEstimator.unregister();
        // Drops every message still queued on eventHandler, including the transition message
        // posted above if it has not been handled yet.
        this.eventHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Dispatches the what codes this class posts. Most fan out to every PlayerListener in
     * listeners; 18 runs advanceToNext, 19 calls licenseManager.getName() and 17 is consumed.
     * Unknown codes return false, which leaves them to Handler.handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 2: {
                for (PlayerListener listener : (Set<PlayerListener>) this.listeners) {
                    listener.onStarted(this);
                }
                return true;
            }
            case 5: {
                for (PlayerListener listener : (Set<PlayerListener>) this.listeners) {
                    listener.onBufferingChanged(this, msg.arg1 == 1);
                }
                return true;
            }
            case 13: {
                for (PlayerListener listener : (Set<PlayerListener>) this.listeners) {
                    listener.onVideoSizeChanged(this, msg.arg1, msg.arg2, (Float) msg.obj);
                }
                return true;
            }
            case 7: {
                for (PlayerListener listener : (Set<PlayerListener>) this.listeners) {
                    listener.onQueueItemAdded(this, (Integer) msg.obj, msg.arg1, msg.arg2);
                }
                return true;
            }
            case 1: {
                for (PlayerListener listener : (Set<PlayerListener>) this.listeners) {
                    listener.onPlayerStateChanged(this, msg.arg1, msg.arg2);
                }
                return true;
            }
            case 10: {
                for (PlayerListener listener : (Set<PlayerListener>) this.listeners) {
                    // Reads back the position that notifyItemTransition attached.
                    listener.onItemTransition(this, (QueueEntry) msg.obj, MessageExtras.get(msg));
                }
                return true;
            }
            case 12: {
                for (PlayerListener listener : (Set<PlayerListener>) this.listeners) {
                    listener.onItemChanged(this, (QueueEntry) msg.obj);
                }
                return true;
            }
            case 4: {
                for (PlayerListener listener : (Set<PlayerListener>) this.listeners) {
                    listener.onIndexChanged(this, msg.arg1, msg.arg2);
                }
                return true;
            }
            case 15: {
                // obj is the Pair of start and target positions built in seekTo,
                // prepareCurrentItem or I.
                Pair<Long, Long> position = (Pair<Long, Long>) msg.obj;
                for (PlayerListener listener : (Set<PlayerListener>) this.listeners) {
                    listener.onSeekProcessed(this, position.first, position.second);
                }
                return true;
            }
            case 14: {
                Pair<Long, Long> position = (Pair<Long, Long>) msg.obj;
                for (PlayerListener listener : (Set<PlayerListener>) this.listeners) {
                    listener.onSeekStarted(this, position.first, position.second);
                }
                return true;
            }
            case 18: {
                this.advanceToNext();
                return true;
            }
            case 17: {
                return true;
            }
            case 19: {
                this.licenseManager.getName();
                return true;
            }
            case 9: {
                for (PlayerListener listener : (Set<PlayerListener>) this.listeners) {
                    listener.onShuffleModeChanged(this, msg.arg1);
                }
                return true;
            }
            case 8: {
                for (PlayerListener listener : (Set<PlayerListener>) this.listeners) {
                    listener.onRepeatChanged(this, msg.arg1);
                }
                return true;
            }
            case 16: {
                Set info = (Set) msg.obj;
                for (PlayerListener listener : (Set<PlayerListener>) this.listeners) {
                    listener.onCaptionTracksChanged(this, info);
                }
                return true;
            }
            case 11: {
                for (PlayerListener listener : (Set<PlayerListener>) this.listeners) {
                    listener.onMetadata(this, (List) msg.obj);
                }
                return true;
            }
            case 3: {
                PlayerError error = (PlayerError) msg.obj;
                for (PlayerListener listener : (Set<PlayerListener>) this.listeners) {
                    listener.onError(this, error);
                }
                return true;
            }
            case 6: {
                List items = (List) msg.obj;
                for (PlayerListener listener : (Set<PlayerListener>) this.listeners) {
                    listener.onQueueUpdated(this, items);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onQueueChanged(com.apple.android.music.playback.queue.PlaybackQueue queue) {

    }

    /**
     * The old entry's transition goes out with its last position before prepareCurrentItem loads
     * the new current entry. lastError is cleared so that an error with the same message is
     * reported again for the new queue.
     */
    @Override
    public void onQueueReplaced(com.apple.android.music.playback.queue.PlaybackQueue queue, int insertionType) {
        this.lastKnownPosition = this.getCurrentPosition();
        this.notifyItemTransition(this.currentItem);
        this.prepareCurrentItem();
        this.eventHandler.obtainMessage(6, queue.getUpcomingEntries()).sendToTarget();
        this.lastError = null;
    }

    /**
     * Listeners are only ever added; the set ignores a listener that is already present.
     */
    @Override
    public void addPlayerListener(PlayerListener listener) {
        this.listeners.add(listener);
    }
}
