/*
 * Runs a music player on its own handler thread and turns public calls into messages for that
 * thread, so queued commands on the player, audio focus and locks run in arrival order on one
 * looper. Player listener callbacks go the other way: each is packed into a message for the
 * caller-supplied event handler, where handleMessage fans it out to the registered listeners.
 * Starting playback first needs audio focus, then registers the noisy receiver and takes the CPU
 * and Wi-Fi locks. Pausing undoes the receiver and locks, while stopping, shutting down or a
 * reported stop state also gives focus back. Construction posts INITIALIZE, which reloads the
 * queue before any later command runs.
 */
package app.playback;

import app.media.PlayerError;
import app.media.PlayerSettings;
import app.media.QueueEntry;
import app.playback2.EnvironmentFactory;
import app.playback2.MusicPlayer;
import app.playback2.PlaybackEnvironment;
import app.playback2.PlayerFactory;
import app.playback2.SessionConfig;
import app.messages.MessageExtras;
import com.apple.android.music.playback.queue.PlaybackQueueItem;
import reporting.PlayActivityReporter;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.util.Pair;
import android.view.Surface;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class MediaPlayerController
        implements AudioManager.OnAudioFocusChangeListener,
        Handler.Callback,
        MusicPlayer.PlayerListener,
        PlaybackCallbacks {

    static {
        // no JavaCPP limits on native memory
        System.setProperty("org.bytedeco.javacpp.maxphysicalbytes", "0");
        System.setProperty("org.bytedeco.javacpp.maxbytes", "0");
    }

    /**
     * Maps the player state codes used in this class to names. Any other code, such as 3 or -1,
     * falls out of the switch and yields an empty string, not null.
     */
    public static String stateName(int state) {
        switch (state) {
            case 0:
                return "STOPPED";

            case 1:
                return "PLAYING";

            case 2:
                return "PAUSED";

            default:
                break;
        }
        return "";
    }

    /**
     * Every message posted to playbackHandler runs on this thread. It is started in the
     * constructor before its looper is read, because getLooper returns null for a thread that has
     * not started.
     */
    public final HandlerThread playbackThread = new HandlerThread("MediaPlayerController:Handler", 2);
    public final Handler playbackHandler;
    /**
     * Wraps the caller's looper but dispatches to this class's handleMessage, so EVENT_ codes
     * posted here reach the listeners on the caller's thread.
     */
    public final Handler eventHandler;
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while a dispatch loop
     * iterates a stable snapshot; adding the same listener twice keeps one entry.
     */
    public final Set listeners;
    /**
     * Opened by initialize after the queue has been reloaded, so a thread waiting on it proceeds
     * only once INITIALIZE has run; nothing in this class closes it again.
     */
    public final ConditionVariable readyCondition;

    public final AudioManager audioManager;
    public final BecomingNoisyReceiver noisyReceiver;
    public final PowerManager.WakeLock wakeLock;

    public final PlaybackEnvironment environment;
    public final MusicPlayer player;
    public final WifiManager.WifiLock wifiLock;
    /**
     * Holds one of the AudioFocus codes; only GAINED lets play, or a load with playWhenReady,
     * start audio.
     */
    public int audioFocusState;
    /**
     * Set only by a transient focus loss, and read and cleared by the next focus gain.
     */
    public boolean resumeOnFocus;

    public MediaPlayerController(Context context, Handler eventHandler) {
        this.playbackThread.start();
        // Both handlers use this object as their callback, so one switch in handleMessage serves
        // command and event codes alike.
        this.playbackHandler = new Handler(this.playbackThread.getLooper(), this);
        this.eventHandler = new Handler(eventHandler.getLooper(), this);

        this.listeners = new CopyOnWriteArraySet();
        this.readyCondition = new ConditionVariable();

        // retrieve the audio service from the application context
        Context applicationContext = context.getApplicationContext();
        this.audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        this.audioFocusState = AudioFocus.LOST;
        this.resumeOnFocus = false;

        // create the noisy audio receiver
        this.noisyReceiver = new BecomingNoisyReceiver(applicationContext, this.playbackHandler, this);

        // create the cpu wake lock
        PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AppleMusicPlayback");
        // Not reference counted: one release undoes any number of acquire calls, which
        // releaseLocks relies on after repeated plays.
        this.wakeLock.setReferenceCounted(false);

        // create the network wake lock
        WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
        this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AppleMusicPlayback");
        // Also not reference counted, for the same reason as the wake lock.
        this.wifiLock.setReferenceCounted(false);

        // create the environment and player
        this.environment = EnvironmentFactory.createEnvironment(applicationContext);
        // Created with the playback handler. Both listeners are added before INITIALIZE is posted,
        // so callbacks raised while the queue reloads reach them.
        this.player = PlayerFactory.createPlayer(this.environment, this.playbackHandler);

        // add the listeners
        this.player.addPlayerListener(this);
        this.player.addPlayerListener(new PlayActivityReporter(this.environment));

        // restore the saved queue on the playback thread
        this.playbackHandler.sendEmptyMessage(MessageType.INITIALIZE);
    }

    /**
     * Reached from PLAY or from a focus gain. If focus is refused, nothing else happens and the
     * player is left as it was. The volume goes back to 1 because a duck may have left it at 0.2.
     */
    public final void play() {
        // request audio focus
        if (requestAudioFocus()) {
            // register the noisy receiver
            noisyReceiver.register();

            // acquire the playback locks
            acquireLocks();

            // start playback
            player.setVolume(1); // unmute
            player.play();
        }
    }

    /**
     * Unlike the command methods, these getters read the player directly on the calling thread
     * instead of posting a message.
     */
    @Override
    public boolean hasRepeatMode() {
        // -1 means no previous index; any other value counts.
        return player.getPreviousIndex() != -1;
    }

    @Override
    public int getCurrentIndex() {
        return player.getPlayerState();
    }

    @Override
    public int getPlaybackState() {
        return player.getRepeatMode();
    }

    @Override
    public int getBufferingState() {
        return player.getShuffleMode();
    }

    @Override
    public float getVolume() {
        return player.getPlaybackSpeed();
    }

    @Override
    public boolean isSeeking() {
        return player.canSetRepeatMode();
    }

    @Override
    public boolean isLoading() {
        return player.isLive();
    }

    @Override
    public boolean hasError() {
        // A next index of -1 means no error.
        return player.getNextIndex() != -1;
    }

    /**
     * Runs on the playback thread from a REPEAT message; requestRepeatMode is the entry point for
     * other threads.
     */
    public final void setRepeatMode(int repeatMode) {
        player.setRepeatMode(repeatMode);
    }

    @Override
    public void requestRepeatMode(int repeatMode) {
        // The mode travels in arg1 and is read back in the REPEAT case.
        final Message msg = playbackHandler.obtainMessage(MessageType.REPEAT, repeatMode, 0);
        msg.sendToTarget();
    }

    public final void setShuffleMode(int shuffleMode) {
        player.setShuffleMode(shuffleMode);
    }

    @Override
    public void requestShuffleMode(int shuffleMode) {
        // The mode travels in arg1 and is read back in the SHUFFLE case.
        final Message msg = playbackHandler.obtainMessage(MessageType.SHUFFLE, shuffleMode, 0);
        msg.sendToTarget();
    }

    @Override
    public void addListener(Listener l) {
        // check the listener
        if (l == null)
            return;
        this.listeners.add(l);
    }

    @Override
    public void removeListener(Listener l) {
        // check the listener
        if (l == null)
            return;
        this.listeners.remove(l);
    }

    public final void jumpToEntry(long entryId) {
        player.skipToEntry(entryId);
    }

    /**
     * Keeps audio focus, unlike stopPlayback. The noisy receiver and both locks are dropped, so no
     * wake or Wi-Fi lock is held while paused. Reached from PAUSE, which the noisy receiver's
     * pause call posts, and from focus loss.
     */
    public final void pausePlayback() {
        noisyReceiver.unregister();
        releaseLocks();
        player.pause();
    }

    public final void seekToPosition(long positionMs) {
        player.seekTo(positionMs);
    }

    /**
     * Gives back focus, the receiver and the locks before stopping the player. Each step of
     * resetPlayback checks its own state first, so a second call does nothing more.
     */
    public final void stopPlayback() {
        resetPlayback();
        player.stop();
    }

    public final void removeQueueEntry(long entryId) {
        player.removeEntry(entryId);
    }

    /**
     * Runs inside the RELEASE message. Quitting the looper discards messages still queued behind
     * it, and later posts to playbackHandler no longer run.
     */
    public final void shutdown() {
        resetPlayback();
        player.release();
        this.playbackThread.quit();
    }

    public final void handleFocusChange(int focusChange) {
        // check the focus change status
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audioFocusState = AudioFocus.GAINED;
                player.setVolume(1); // unmute
                // play asks for focus again, but audioFocusState is already GAINED, so no new
                // request is made.
                if (resumeOnFocus) {
                    resumeOnFocus = false;
                    play();
                }
                return;
            // Permanent loss records LOST and pauses without calling abandonAudioFocus, so the
            // next play must request focus again; resumeOnFocus is not cleared here.
            case AudioManager.AUDIOFOCUS_LOSS:
                audioFocusState = AudioFocus.LOST;
                pausePlayback();
                return;
            // Ducking keeps playing at 0.2 volume; the next GAIN, or play, sets it back to 1.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                audioFocusState = AudioFocus.DUCKED;
                player.setVolume(0.2f);
                return;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                audioFocusState = AudioFocus.PAUSED;
                // resume on regained focus only if it was playing
                resumeOnFocus = player.getPlayerState() == 1;
                // The flag is taken before pausing. Example: state 1 gives true, and a later GAIN
                // calls play; state 2 gives false, and GAIN only restores the volume.
                pausePlayback();
                return;
            // Any other focus code changes nothing.
            default:
                break;

        }
    }

    /**
     * The focus request already delivers this callback through playbackHandler. Reposting it as
     * FOCUS places the change after any commands queued ahead of it.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // pass the focus change to the playback looper
        playbackHandler.obtainMessage(MessageType.FOCUS, focusChange, 0).sendToTarget();
    }

    /**
     * Asks only when not already GAINED, so from DUCKED or PAUSED it requests again. Any result
     * other than AUDIOFOCUS_REQUEST_GRANTED records LOST and returns false.
     */
    public final boolean requestAudioFocus() {
        // check audio focus status
        if (audioFocusState != AudioFocus.GAINED) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            // Focus changes for this request arrive on the playback thread and go through
            // onAudioFocusChange.
            AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setOnAudioFocusChangeListener(this, playbackHandler)
                    .build();
            int requestAudioFocus = audioManager.requestAudioFocus(audioFocusRequest);
            audioFocusState = requestAudioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    ? AudioFocus.GAINED
                    : AudioFocus.LOST;
        }
        return audioFocusState == AudioFocus.GAINED;
    }

    /**
     * The system call is skipped when the state is LOST. Otherwise the state becomes LOST only if
     * abandoning is granted, so a refused abandon leaves GAINED, DUCKED or PAUSED in place.
     */
    public final void abandonAudioFocus() {
        // check audio focus status
        switch (audioFocusState) {
            case AudioFocus.LOST:
                return;
            default:
                if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    audioFocusState = AudioFocus.LOST;
                break;
        }
    }

    /**
     * Each lock is acquired only when not held; since neither counts references, repeated plays
     * still need just one release.
     */
    public final void acquireLocks() {
        // acquire the wifi lock, if necessary
        if (!wifiLock.isHeld())
            wifiLock.acquire();

        // acquire the wake lock, if necessary
        if (!wakeLock.isHeld())
            wakeLock.acquire();
    }

    /**
     * Checks isHeld, so pause, stop and reset can call this whether or not play has run.
     */
    public final void releaseLocks() {
        // release the wifi lock, if necessary
        if (wifiLock.isHeld())
            wifiLock.release();

        // release the wake lock, if necessary
        if (wakeLock.isHeld())
            wakeLock.release();
    }

    /**
     * Full teardown for stop, shutdown and a reported stop state; pausePlayback leaves out the
     * abandonAudioFocus step.
     */
    public final void resetPlayback() {
        abandonAudioFocus();
        noisyReceiver.unregister();
        releaseLocks();
    }

    /**
     * Runs from the INITIALIZE message the constructor posts. Listeners hear EVENT_INITIALIZED on
     * the event thread, and the condition opens only after the queue reload has returned.
     */
    public final void initialize() {
        player.reloadQueue();
        eventHandler.obtainMessage(MessageType.EVENT_INITIALIZED).sendToTarget();
        readyCondition.open();
    }

    public final void insertItem(PlaybackQueueItem item, int insertionType) {
        player.addItem(item, insertionType);
    }

    public final void setVideoSurface(Surface surface) {
        player.setVideoSurface(surface);
    }

    public final void skipBy(int offset) {
        player.skipBy(offset);
    }

    public final void moveQueueEntry(long entryId, long targetId, int mode) {
        player.moveEntry(entryId, targetId, mode);
    }

    /**
     * requestAudioFocus is called only when playWhenReady is true. If focus is refused, the item
     * is still prepared, just not played. Example: LOAD with arg1 1 and focus denied ends in
     * prepare(item, type, false).
     */
    public final void loadItem(PlaybackQueueItem item, int insertionType, boolean playWhenReady) {
        if (playWhenReady && requestAudioFocus()) {
            // register the noisy audio receiver
            noisyReceiver.register();

            // acquire the controller locks
            acquireLocks();

            // set the volume and queue the item
            player.setVolume(1.0f);
            player.prepare(item, insertionType, true);
        } else {
            // queue the item
            player.prepare(item, insertionType, false);
        }
    }

    public final void setSpeed(int speed) {
        player.setRate(speed);
    }

    public final void applySettings(PlayerSettings settings) {
        player.selectTrack(settings);
    }

    public final void attachOutput(SessionConfig config, Handler eventHandler) {
        player.setDebugListener(config, eventHandler);
    }

    /**
     * Can be called from any thread; a null item is dropped before any message is built.
     */
    public void prepare(PlaybackQueueItem item, int insertionType, boolean playWhenReady) {
        // check the item
        if (item == null)
            return;

        // prepare the queue
        // Packing is arg1 = playWhenReady (1/0), arg2 = insertionType, obj = item. The LOAD case in
        // handleMessage must read them back the same way.
        final Message msg = playbackHandler.obtainMessage(MessageType.LOAD, playWhenReady ? 1 : 0, insertionType, item);
        msg.sendToTarget();
    }

    /**
     * These overrides only post a message, so they return before the playback thread acts on them.
     */
    @Override
    public void startPlayback() {
        playbackHandler.sendEmptyMessage(MessageType.PLAY);
    }

    @Override
    public void stop() {
        playbackHandler.sendEmptyMessage(MessageType.STOP);
    }

    /**
     * RELEASE leads to shutdown, which quits the playback thread; commands posted after it do not
     * run.
     */
    @Override
    public void release() {
        playbackHandler.sendEmptyMessage(MessageType.RELEASE);
    }

    @Override
    public void skipToNext() {
        // arg1 is the offset passed to skipBy: 1 for next, -1 for previous.
        final Message msg = playbackHandler.obtainMessage(MessageType.INDEX, 1, 0);
        msg.sendToTarget();
    }

    @Override
    public void skipToPrevious() {
        final Message msg = playbackHandler.obtainMessage(MessageType.INDEX, -1, 0);
        msg.sendToTarget();
    }

    @Override
    public void prepareQueue(PlaybackQueueItem item, boolean playWhenReady) {
        // The insertion type is always 1.
        this.prepare(item, 1, playWhenReady);
    }

    @Override
    public void pause() {
        playbackHandler.sendEmptyMessage(MessageType.PAUSE);
    }

    /**
     * Jumps to the queue entry with this id.
     */
    public void skipToEntry(long entryId) {
        // 64-bit values travel through MessageExtras, like every long on these messages.
        final Message msg = playbackHandler.obtainMessage(MessageType.SKIP_TO_ENTRY);
        MessageExtras.put(msg, entryId);
        msg.sendToTarget();
    }

    /**
     * Seeks within the current item.
     */
    public void seekTo(long positionMs) {
        final Message msg = playbackHandler.obtainMessage(MessageType.SEEK_ASYNC);
        MessageExtras.put(msg, positionMs);
        msg.sendToTarget();
    }

    public void insertQueueItem(PlaybackQueueItem item, int insertionType) {
        final Message msg = playbackHandler.obtainMessage(MessageType.INSERT, insertionType, 0, item);
        msg.sendToTarget();
    }

    /**
     * Removes the queue entry with this id.
     */
    public void removeEntry(long entryId) {
        final Message msg = playbackHandler.obtainMessage(MessageType.REMOVE_ENTRY);
        MessageExtras.put(msg, entryId);
        msg.sendToTarget();
    }

    /**
     * Moves the queue entry with this id next to the target entry; mode tells where.
     */
    public void moveEntry(long entryId, long targetId, int mode) {
        final Message msg = playbackHandler.obtainMessage(MessageType.MOVE_ENTRY, Pair.create(targetId, mode));
        MessageExtras.put(msg, entryId);
        msg.sendToTarget();
    }

    public void setSurface(Surface surface) {
        final Message msg = playbackHandler.obtainMessage(MessageType.SET_VIDEO_SURFACE, surface);
        msg.sendToTarget();
    }

    public void setPlaybackSpeed(int speed) {
        final Message msg = playbackHandler.obtainMessage(MessageType.SPEED, speed, 0);
        msg.sendToTarget();
    }

    /**
     * The Pair holds the session first and the handler second. REGISTER_OUTPUT ignores a null obj
     * and passes the handler to attachOutput with a null config.
     */
    public void registerOutput(Object session, Handler handler) {
        final Message msg = playbackHandler.obtainMessage(MessageType.REGISTER_OUTPUT, Pair.create(session, handler));
        msg.sendToTarget();
    }

    public void selectTrack(PlayerSettings settings) {
        final Message msg = playbackHandler.obtainMessage(MessageType.APPLY_SETTINGS, settings);
        msg.sendToTarget();
    }

    /**
     * The UNREGISTER_OUTPUT case sets the player's listener to null, whichever session is passed.
     */
    public void unregisterOutput(Object session) {
        final Message msg = playbackHandler.obtainMessage(MessageType.UNREGISTER_OUTPUT, session);
        msg.sendToTarget();
    }

    /**
     * The playing check runs on the playback thread, so it sees the state left by every command
     * queued before it.
     */
    public void stopIfNotPlaying() {
        playbackHandler.sendEmptyMessage(MessageType.STOP_IF_NOT_PLAYING);
    }

    /**
     * Command codes arrive here on the playback thread and EVENT_ codes on the event thread. Each
     * listed code returns true; an unknown code returns false, so Handler falls back to its own
     * handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MessageType.INSERT: {
                PlaybackQueueItem item = (PlaybackQueueItem) msg.obj;
                insertItem(item, msg.arg1);
                break;
            }
            case MessageType.SET_VIDEO_SURFACE: {
                Surface surface = (Surface) msg.obj;
                setVideoSurface(surface);
                break;
            }
            case MessageType.INDEX:
                skipBy(msg.arg1);
                break;
            case MessageType.LOAD: {
                PlaybackQueueItem item = (PlaybackQueueItem) msg.obj;
                loadItem(item, msg.arg2, msg.arg1 == 1);
                break;
            }
            case MessageType.PLAY:
                play();
                break;
            case MessageType.PAUSE:
                pausePlayback();
                break;
            case MessageType.STOP: {
                stopPlayback();
                break;
            }
            case MessageType.STOP_IF_NOT_PLAYING: {
                // 1 is the playing state, as in stateName. Example: state 2 (paused) leads to
                // stopPlayback; state 1 leaves playback running.
                if (player.getPlayerState() != 1)
                    stopPlayback();
                break;
            }
            case MessageType.RELEASE:
                shutdown();
                break;
            case MessageType.REPEAT:
                setRepeatMode(msg.arg1);
                break;
            case MessageType.SHUFFLE:
                setShuffleMode(msg.arg1);
                break;
            case MessageType.FOCUS:
                handleFocusChange(msg.arg1);
                break;
            // MessageExtras.get reads back the long that skipToEntry, seekTo or removeEntry stored
            // on the message.
            case MessageType.SKIP_TO_ENTRY:
                jumpToEntry(MessageExtras.get(msg));
                break;
            case MessageType.SEEK_ASYNC:
                seekToPosition(MessageExtras.get(msg));
                break;
            case MessageType.REMOVE_ENTRY:
                removeQueueEntry(MessageExtras.get(msg));
                break;
            case MessageType.MOVE_ENTRY: {
                Pair<Long, Integer> pair = (Pair<Long, Integer>) msg.obj;
                // The entry id comes from MessageExtras. The pair carries the target id in first and the
                // mode in second.
                moveQueueEntry(MessageExtras.get(msg), pair.first, pair.second);
                break;
            }
            case MessageType.SPEED:
                setSpeed(msg.arg1);
                break;
            case MessageType.INITIALIZE:
                initialize();
                break;
            case MessageType.REGISTER_OUTPUT: {
                Pair pair = (Pair) msg.obj;
                // A null pair is skipped; otherwise the handler in second goes to attachOutput.
                if (pair != null) {
                    android.support.v4.media.session.a_2.a(pair.first);
                    attachOutput(null, (Handler) pair.second);
                }
                break;
            }
            case MessageType.APPLY_SETTINGS: {
                PlayerSettings settings = (PlayerSettings) msg.obj;
                applySettings(settings);
                break;
            }
            case MessageType.UNREGISTER_OUTPUT: {
                android.support.v4.media.session.a_2.a(msg.obj);
                player.setListener(null);
                break;
            }
            // arg1 and arg2 carry the previous and new state exactly as onPlayerStateChanged
            // posted them.
            case MessageType.EVENT_PLAYBACK_STATE:
                for (Listener listener : (Iterable<Listener>) listeners)
                    listener.onPlaybackStateChanged(this, msg.arg1, msg.arg2);
                break;
            case MessageType.EVENT_START: {
                for (Listener listener : (Iterable<Listener>) listeners)
                    listener.onStarted(this);
                break;
            }
            case MessageType.EVENT_INITIALIZED: {
                for (Listener listener : (Iterable<Listener>) listeners)
                    listener.onInitialized(this);
                break;
            }
            // arg1 is 1 or 0 and is decoded back into the buffering flag.
            case MessageType.EVENT_BUFFERING:
                for (Listener listener : (Iterable<Listener>) listeners)
                    listener.onBufferingChanged(this, msg.arg1 == 1);
                break;
            case MessageType.EVENT_ERROR: {
                PlayerError error = (PlayerError) msg.obj;
                for (Listener listener : (Iterable<Listener>) listeners)
                    listener.onError(this, error);
                break;
            }
            case MessageType.EVENT_ITEM_CHANGED: {
                final Pair<QueueEntry, QueueEntry> pair = (Pair<QueueEntry, QueueEntry>) msg.obj;
                for (Listener listener : (Iterable<Listener>) listeners)
                    listener.onIndexChanged(this, pair.first, pair.second);
                break;
            }
            case MessageType.EVENT_ITEM_UPDATED: {
                final List<QueueEntry> queue = (List<QueueEntry>) msg.obj;
                for (Listener listener : (Iterable<Listener>) listeners)
                    listener.onQueueUpdated(this, queue);
                break;
            }
            // obj holds the boxed insertion type, while arg1 and arg2 carry the container and item
            // types from onQueueItemAdded.
            case MessageType.EVENT_ITEM_ADDED: {
                final Integer insertionType = (Integer) msg.obj;
                for (Listener listener : (Iterable<Listener>) listeners)
                    listener.onPlayerStateChanged(this, insertionType, msg.arg1, msg.arg2);
                break;
            }
            case MessageType.EVENT_REPEAT_MODE:
                for (Listener listener : (Iterable<Listener>) listeners)
                    listener.onRepeatChanged(this, msg.arg1);
                break;
            case MessageType.EVENT_SHUFFLE_MODE:
                for (Listener listener : (Iterable<Listener>) listeners)
                    listener.onAudioSessionChanged(this, msg.arg1);
                break;
            case MessageType.EVENT_ITEM: {
                final QueueEntry queueEntry = (QueueEntry) msg.obj;
                for (Listener listener : (Iterable<Listener>) listeners)
                    listener.onItemChanged(this, queueEntry);
                break;
            }
            case MessageType.EVENT_TRACK: {
                final QueueEntry queueEntry = (QueueEntry) msg.obj;
                // The end position is read from MessageExtras, where onItemTransition put it.
                final long endPosition = MessageExtras.get(msg);
                for (Listener listener : (Iterable<Listener>) listeners)
                    listener.onItemTransition(this, queueEntry, endPosition);
                break;
            }
            case MessageType.EVENT_VIDEO_SIZE:
                // listeners are not notified of video size changes
                break;
            case MessageType.EVENT_CAPTION_TRACKS:
                // listeners are not notified of caption track changes
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onIndexChanged(MusicPlayer controller, int prevIndex, int newIndex) {
        // Indices are resolved to entries here, when the callback fires, not later on the event
        // thread. For prevIndex 2 and newIndex 3, listeners get getItemAt(2) and getItemAt(3).
        final Pair<QueueEntry, QueueEntry> pair = new Pair(controller.getItemAt(prevIndex), controller.getItemAt(newIndex));
        final Message msg = this.eventHandler.obtainMessage(MessageType.EVENT_ITEM_CHANGED, pair);
        msg.sendToTarget();
    }

    @Override
    public void onPlayerStateChanged(MusicPlayer controller, int prevState, int newState) {
        // A stop state reported by the player releases focus, the receiver and the locks before
        // listeners hear of it, whatever caused the stop.
        if (newState == 0) // stopped
            resetPlayback();
        final Message msg = this.eventHandler.obtainMessage(MessageType.EVENT_PLAYBACK_STATE, prevState, newState);
        msg.sendToTarget();
    }

    @Override
    public void onRepeatChanged(MusicPlayer controller, int repeatMode) {
        final Message msg = this.eventHandler.obtainMessage(MessageType.EVENT_REPEAT_MODE, repeatMode, 0);
        msg.sendToTarget();
    }

    @Override
    public void onShuffleModeChanged(MusicPlayer controller, int shuffleMode) {
        final Message msg = this.eventHandler.obtainMessage(MessageType.EVENT_SHUFFLE_MODE, shuffleMode, 0);
        msg.sendToTarget();
    }

    @Override
    public void onItemChanged(MusicPlayer controller, QueueEntry queueEntry) {
        final Message msg = this.eventHandler.obtainMessage(MessageType.EVENT_ITEM, queueEntry);
        msg.sendToTarget();
    }

    @Override
    public void onItemTransition(MusicPlayer controller, QueueEntry oldItem, long endPosition) {
        final Message msg = this.eventHandler.obtainMessage(MessageType.EVENT_TRACK, oldItem);
        MessageExtras.put(msg, endPosition);
        msg.sendToTarget();
    }

    @Override
    public void onBufferingChanged(MusicPlayer controller, boolean buffering) {
        // The flag is encoded as 1 or 0 in arg1, because Message ints carry it without boxing.
        final Message msg = this.eventHandler.obtainMessage(MessageType.EVENT_BUFFERING, buffering ? 1 : 0, 0);
        msg.sendToTarget();
    }

    @Override
    public void onQueueItemAdded(MusicPlayer controller, int containerType, int itemType, int insertionType) {
        // insertionType is boxed into obj. EVENT_ITEM_ADDED reads it back as an Integer.
        final Message msg = this.eventHandler.obtainMessage(MessageType.EVENT_ITEM_ADDED, containerType, itemType, insertionType);
        msg.sendToTarget();
    }

    /**
     * Metadata is ignored; no message is posted.
     */
    @Override
    public void onMetadata(MusicPlayer controller, List metadata) {

    }

    @Override
    public void onQueueUpdated(MusicPlayer controller, List items) {
        final Message msg = this.eventHandler.obtainMessage(MessageType.EVENT_ITEM_UPDATED, items);
        msg.sendToTarget();
    }

    @Override
    public void onCaptionTracksChanged(MusicPlayer controller, Set captionTracks) {
        // Posted, although the EVENT_CAPTION_TRACKS case does nothing with it.
        final Message msg = this.eventHandler.obtainMessage(MessageType.EVENT_CAPTION_TRACKS, captionTracks);
        msg.sendToTarget();
    }

    /**
     * Posted, although the EVENT_VIDEO_SIZE case does nothing with it.
     */
    @Override
    public void onVideoSizeChanged(MusicPlayer controller, int width, int height, float pixelWidthHeightRatio) {
        // pixelWidthHeightRatio is boxed into obj as a Float.
        final Message msg = this.eventHandler.obtainMessage(MessageType.EVENT_VIDEO_SIZE, width, height, pixelWidthHeightRatio);
        msg.sendToTarget();
    }

    @Override
    public void onStarted(MusicPlayer controller) {
        final Message msg = this.eventHandler.obtainMessage(MessageType.EVENT_START);
        msg.sendToTarget();
    }

    @Override
    public void onError(MusicPlayer controller, PlayerError playerError) {
        final Message msg = this.eventHandler.obtainMessage(MessageType.EVENT_ERROR, playerError);
        msg.sendToTarget();
    }

    /**
     * Seek progress is not forwarded; neither seek callback posts a message.
     */
    @Override
    public void onSeekStarted(MusicPlayer controller, long startPosition, long targetPosition) {

    }

    @Override
    public void onSeekProcessed(MusicPlayer controller, long startPosition, long targetPosition) {

    }

    // message codes for the playback and event handlers
    private static final class MessageType {
        /**
         * Codes 1 to 18 and 33 to 35 are commands for playbackHandler, and 19 to 32 are events for
         * eventHandler. All of them must stay distinct, because one switch handles both kinds.
         */
        static final int LOAD = 1;
        static final int PLAY = 2;
        static final int PAUSE = 3;
        static final int INDEX = 4;
        static final int SKIP_TO_ENTRY = 5;
        static final int REPEAT = 6;
        static final int SHUFFLE = 7;
        static final int STOP = 8;
        static final int RELEASE = 9;
        static final int FOCUS = 10;
        static final int STOP_IF_NOT_PLAYING = 11;
        static final int SEEK_ASYNC = 12;
        static final int INSERT = 13;
        static final int REMOVE_ENTRY = 14;
        static final int MOVE_ENTRY = 15;
        static final int SET_VIDEO_SURFACE = 16;
        static final int SPEED = 17;
        static final int INITIALIZE = 18;
        static final int EVENT_PLAYBACK_STATE = 19;
        static final int EVENT_START = 20;
        static final int EVENT_BUFFERING = 21;
        static final int EVENT_ITEM_CHANGED = 22;
        static final int EVENT_ITEM_UPDATED = 23;
        static final int EVENT_ITEM_ADDED = 24;
        static final int EVENT_REPEAT_MODE = 25;
        static final int EVENT_SHUFFLE_MODE = 26;
        static final int EVENT_ITEM = 27;
        static final int EVENT_TRACK = 28;
        static final int EVENT_VIDEO_SIZE = 29;
        static final int EVENT_CAPTION_TRACKS = 30;
        static final int EVENT_ERROR = 31;
        static final int EVENT_INITIALIZED = 32;
        static final int REGISTER_OUTPUT = 33;
        static final int APPLY_SETTINGS = 34;
        static final int UNREGISTER_OUTPUT = 35;
    }

    // audio focus states
    private static final class AudioFocus {
        /**
         * LOST is also the starting state. DUCKED and PAUSED count as not gained, so
         * requestAudioFocus asks again from either.
         */
        static final int LOST = 0;
        static final int GAINED = 1;
        static final int DUCKED = 2;
        static final int PAUSED = 3;
    }

}
