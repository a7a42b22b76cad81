/*
 * Turns player callbacks into play-activity records. A start record is made when an item begins
 * playing. An end record, carrying a numeric end reason, is made when the player errors, seeks,
 * changes index or moves from state 1 to state 2, and a jingle record is made for new radio-jingle
 * metadata. Each record is an ItemUpdate filled with item details from the player and with shared
 * fields, then passed through saveEvent, which adjusts it against the previous record and enqueues
 * it to the reporting service. onItemTransition sets skipped, atEnd and position, which
 * onIndexChanged then consumes. sendPlayStartEvent leaves a pending start record that later end
 * and jingle records reuse, and startSent stops a start from being sent twice.
 */
package reporting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import app.media.PlayerError;
import app.media.QueueEntry;
import app.metadata.Id3Frame;
import app.playback2.MusicPlayer;
import app.playback2.PlaybackEnvironment;
import app.settings.SettingsProvider;

import com.apple.android.music.playback.reporting.ReportingServiceApi26;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class PlayActivityReporter implements MusicPlayer.PlayerListener {

    public final Context context;
    public final PlaybackEnvironment environment;

    // Running state
    public boolean skipped = false;
    /**
     * End position from the last onItemTransition, read and then reset to 0 by onIndexChanged's
     * skipped branch.
     */
    public long position = 0;
    public boolean atEnd = false;
    /**
     * SystemClock.elapsedRealtime() value taken when the player last entered state 1, or at the
     * first fallback. Positions are measured from it when the player reports -1, and jingle
     * positions are measured from it when the queue can set a shuffle mode.
     */
    public long elapsedBase;
    public long itemStartPosition = 0;
    /**
     * packageName and versionName are copied into every record; versionName stays null if the
     * package lookup fails.
     */
    public String packageName;
    public String versionName;
    /**
     * True only between the start sent by onIndexChanged and the next end record.
     */
    public boolean startSent = false;
    /**
     * Snapshot of the last record that passed saveEvent's filter, used to choose the reason hint
     * and to chain end positions.
     */
    public PlayActivityEvent lastEvent;
    /**
     * The start record from sendPlayStartEvent. sendPendingEvent reuses this same object as an end
     * record and then clears the field.
     */
    public ItemUpdate pendingEvent;
    /**
     * Keeps the last pending record even after pendingEvent is cleared, so jingles can still be
     * reported.
     */
    public ItemUpdate jingleEvent;
    /**
     * Payload of the last jingle sent. Only consecutive identical payloads are suppressed: A, B, A
     * sends all three.
     */
    public byte[] lastJingleData;

    public PlayActivityReporter(PlaybackEnvironment environment) {
        context = environment.getContext();
        this.environment = environment;
        packageName = context.getPackageName();
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName,0);
            versionName = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {}
    }

    /**
     * Wraps the event in an intent extra under the reporting action and hands it to
     * ReportingServiceApi26's work queue.
     */
    public static void sendPlayActivity(Context context, PlayActivityEvent event) {
        Intent intent = new Intent();
        intent.putExtra("playActivityEvent", event);
        intent.setAction("com.apple.android.music.playback.reporting.PLAY_ACTIVITY");
        ReportingServiceApi26.enqueueWork(context, intent);
    }

    @Override
    public void onStarted(MusicPlayer player) {

    }

    @Override
    public void onQueueItemAdded(MusicPlayer player, int containerType, int itemType, int insertionType) {

    }

    @Override
    public void onVideoSizeChanged(MusicPlayer player, int width, int height, float pixelWidthHeightRatio) {

    }

    @Override
    public void onBufferingChanged(MusicPlayer player, boolean buffering) {

    }

    @Override
    public void onShuffleModeChanged(MusicPlayer player, int shuffleMode) {

    }

    @Override
    public void onError(MusicPlayer player, PlayerError error) {
        // Errors end the current item with reason 10 at position 0.
        sendEvent(player, 10, 0, player.getCurrentIndex());
    }

    @Override
    public void onCaptionTracksChanged(MusicPlayer player, Set captionTracks) {

    }

    @Override
    public void onItemChanged(MusicPlayer player, QueueEntry item) {

    }

    @Override
    public void onRepeatChanged(MusicPlayer player, int mode) {

    }

    @Override
    public void onMetadata(MusicPlayer player, List metadata) {
        // Private ID3 frames that mark a radio jingle
        for (Id3Frame entry : (List<Id3Frame>) metadata) {
            // Both the frame id and the owner must match; all other frames are ignored.
            if ("PRIV".equals(entry.getFrameId()) && "com.apple.radio.ping.jingle".equals(entry.getOwner())) {
                byte[] data = entry.getData();
                // Arrays.equals treats two nulls as equal, so a first non-null payload always
                // differs from the initial null and is sent.
                if (!Arrays.equals(lastJingleData, data)) {
                    sendJingle(player, data);
                    lastJingleData = data;
                }
            }
        }
    }

    @Override
    public void onQueueUpdated(MusicPlayer player, List items) {

    }

    @Override
    public void onItemTransition(MusicPlayer player, QueueEntry item, long position) {
        long itemDuration = item.getItem().getDuration();

        // A transition within 999 of the duration counts as reaching the end. For example, with
        // duration 200000, position 199500 differs by 500 and sets atEnd, while 150000 sets
        // skipped. A duration of 0 or less always sets skipped.
        if ((itemDuration > 0) && (Math.abs(position - itemDuration) < 999))
            atEnd = true;
        else
            skipped = true;

        // -1 means the player has no position, so elapsed time since elapsedBase is used;
        // elapsedBase is set here if unset, which gives 0. For example, base 10000 and now 25000
        // give 15000.
        if (position == -1) {
            if (elapsedBase == 0) {
                elapsedBase = SystemClock.elapsedRealtime();
            }
            position = SystemClock.elapsedRealtime() - elapsedBase;
        }
        this.position = position;
    }

    @Override
    public void onPlayerStateChanged(MusicPlayer player, int oldState, int newState) {
        long position = player.getCurrentPosition();
        switch (newState) {
            case 1:
                // Skips the start already sent by onIndexChanged. elapsedBase is reset either
                // way, so fallback times count from here.
                if (!startSent) {
                    sendPlayStartEvent(player, false);
                }
                elapsedBase = SystemClock.elapsedRealtime();
                break;
            // Only a move from state 1 into state 2 records end reason 3; other moves into state 2
            // just compute the position.
            case 2:
                if ((position ==  -1)) {
                    if (elapsedBase == 0) {
                        elapsedBase = SystemClock.elapsedRealtime();
                    }
                    position = SystemClock.elapsedRealtime() - elapsedBase;
                }
                if (oldState == 1) {
                    sendEvent(player, 3, position, player.getCurrentIndex());
                }
                break;
        }
    }

    @Override
    public void onSeekStarted(MusicPlayer player, long startPosition, long targetPosition) {
        // Reason 12 is reported at the position the seek left from.
        sendEvent(player, 12, startPosition, player.getCurrentIndex());
    }

    @Override
    public void onIndexChanged(MusicPlayer player, int previousIndex, int newIndex) {
        // Flags set in onItemTransition choose the end reason. skipped and position are reset
        // after the skipped branch; atEnd is reset only when it was used.
        if (skipped) {
            // Skipped items get a reason from the direction of travel: next index gives 2,
            // previous index gives 14, and -1 or any other jump ends the pending start with 5.
            // sendEvent is given previousIndex, so item data comes from the item being left.
            if (newIndex == -1) {
                sendPendingEvent(player, 5, position, pendingEvent);
            } else if (newIndex == previousIndex + 1) {
                sendEvent(player, 2, position, previousIndex);
            } else if (newIndex == previousIndex - 1) {
                sendEvent(player, 14, position, previousIndex);
            } else {
                sendPendingEvent(player, 5, position, pendingEvent);
            }
            skipped = false;
            position = 0;
        } else if (!atEnd) {
            // Neither flag is set, so the pending start is ended with reason 5.
            sendPendingEvent(player, 5, position, pendingEvent);
        } else {
            // Reason 7 marks an item that played to within 999 of its duration.
            sendEvent(player, 7, position, previousIndex);
            atEnd = false;
        }
        // Landing in player state 1 (playing) issues a start at position 0 and sets startSent. The next
        // callback for player state 1 then skips its own start.
        if (player.getPlayerState() == 1) {
            sendPlayStartEvent(player, true);
            startSent = true;
        }
    }

    @Override
    public void onSeekProcessed(MusicPlayer player, long startPosition, long targetPosition) {
        // Stored before sendEvent so fillCommonFields writes the seek's start into the reason-13
        // record alongside the target position.
        itemStartPosition = startPosition;
        sendEvent(player, 13, targetPosition, player.getCurrentIndex());
    }

    /**
     * Applied after requestItem in sendEvent, so these values override any the player set for the
     * same fields. Offline state is queried again on every call.
     */
    public final void fillCommonFields(ItemUpdate update) {
        update.setItemStartPosition(itemStartPosition);
        update.setItemLyricsId(null);
        update.setSubscriptionEnabled(environment.isCellularConnected());
        update.setPrivateEnabled(SettingsProvider.getInstance(context).isPrivateEnabled());
        update.setOffline(isOffline());
        update.setStoreFrontId(environment.getStorefrontId());
        update.clientAppPackageName = packageName;
        update.clientAppVersion = versionName;
    }

    /**
     * All three end paths (sendEvent, sendPendingEvent, sendJingle) finish in saveEvent, which may
     * still drop the record.
     */
    public final void sendEvent(MusicPlayer player, int endReason, long position, int queueIndex) {
        // Any end event clears startSent, so the next callback for player state 1 sends a start again.
        startSent = false;

        ItemUpdate update = new ItemUpdate();

        update.setEventType(0);
        update.setItemEndPosition(position);
        update.setEventEndReasonType(endReason);
        player.requestItem(update, queueIndex);
        fillCommonFields(update);
        setPlayedTime(player, update);
        saveEvent(update);
    }

    public final void sendPendingEvent(MusicPlayer player, int endReason, long position, ItemUpdate update) {
        startSent = false;
        // With no pending start nothing is sent, but startSent is still cleared.
        if (update == null) {
            return;
        }
        update.setEventType(0);
        update.setItemEndPosition(position);
        update.setEventEndReasonType(endReason);
        fillCommonFields(update);
        setPlayedTime(player, update);
        saveEvent(update);
        // Cleared so one start record is ended at most once.
        pendingEvent = null;
    }

    public final void setPlayedTime(MusicPlayer player, ItemUpdate update) {
        // Only item types 4 and 7 get a duration: 0 while the queue can set a shuffle mode,
        // otherwise the current item's duration.
        if (update.itemType == 4 || update.itemType == 7) {
            update.setItemDuration(player.canSetShuffleMode() ? 0 : player.getDuration());
        }
    }

    /**
     * If no start record has ever been made, jingleEvent stays null and nothing is sent.
     */
    public final void sendJingle(MusicPlayer player, byte[] data) {
        if (pendingEvent != null)
            jingleEvent = pendingEvent;
        // Uses time since elapsedBase when the queue can set a shuffle mode, otherwise the
        // player's position.
        long position = player.canSetShuffleMode() ? SystemClock.elapsedRealtime() - elapsedBase
                : player.getCurrentPosition();
        if (jingleEvent != null) {
            jingleEvent.setEventType(0);
            jingleEvent.setTimedMetadata(data);
            jingleEvent.setItemType(7);
            jingleEvent.setEventEndReasonType(0);
            // The new start is the previous end, so consecutive jingles cover back-to-back spans;
            // for example, an end of 30000 followed by a jingle at 45000 gives 30000 to 45000.
            jingleEvent.setItemStartPosition(jingleEvent.itemEndPosition);
            jingleEvent.setItemEndPosition(position);
            setPlayedTime(player, jingleEvent);
            saveEvent(jingleEvent);
        }
    }

    public final boolean isOffline() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager != null
                ? connectivityManager.getActiveNetworkInfo()
                : null;

        // Offline when there is no connectivity service, no active network, or the active network
        // is not connected.
        return networkInfo == null || !networkInfo.isConnected();
    }

    /**
     * Synchronized, so the checks against lastEvent and the update of it happen as one step. A
     * record with no subscription id, purchase id, lyrics id or station id is dropped before any
     * state changes.
     */
    public final synchronized void saveEvent(ItemUpdate update) {
        if ((update.itemSubscriptionId == 0) &&
                (update.itemPurchaseId == 0) &&
                (update.itemLyricsId == null) &&
                (update.stationId == null))
            return;

        String identifier;

        // The container identifier is chosen in this priority: container adam id, then playlist
        // global id, then station id; the same rule is applied to lastEvent below.
        if (update.containerAdamId != 0) {
            identifier = String.valueOf(update.containerAdamId);
        }
        else {
            if (update.playlistGlobalId != null) {
                identifier = update.playlistGlobalId;
            } else {
                if (update.stationId != null) {
                    identifier = update.stationId;
                } else {
                    identifier = null;
                }
            }
        }

        String lastIdentifier;

        if (lastEvent != null) {
            if (lastEvent.containerAdamId != 0) {
                lastIdentifier = String.valueOf(lastEvent.containerAdamId);
            } else {
                if (lastEvent.playlistGlobalId != null) {
                    lastIdentifier = lastEvent.playlistGlobalId;
                } else {
                    if (lastEvent.stationId != null) {
                        lastIdentifier = lastEvent.stationId;
                    } else {
                        lastIdentifier = null;
                    }
                }
            }
        }
        else {
            lastIdentifier = null;
        }

        // Only start records with an identifier get hint 1, and only when there is no previous
        // identifier or it differs. For example, last station A and new playlist B gives hint 1,
        // while the same container gives no hint.
        if ((update.eventType == 1) && (identifier != null) &&
                ((lastEvent == null) || ((lastIdentifier == null) || !lastIdentifier.equals(identifier)))) {
            update.setEventReasonHintType(1);
        }

        // Type 9 records lose their identifying fields and keep only the length played: start 5000
        // and end 35000 become 0 and 30000. An end record that follows another end record still
        // has its start replaced by the next step.
        if (update.itemType == 9) {
            update.setItemSubscriptionId(0);
            update.setContainerAdamId(0);
            update.setContainerType(0);
            update.setItemType(9);
            update.setStationId(null);
            update.setStationHash(null);
            update.setPlaylistVersionHash(null);
            update.setItemCloudId(0);
            update.setPlaylistCloudId(0);
            update.setContainerCloudAlbumId(null);
            update.setFeatureName(null);
            update.setRecommendationId(null);
            update.setEventEndReasonType(0);
            long duration = Math.abs(update.itemEndPosition - update.itemStartPosition);
            update.setItemStartPosition(0);
            update.setItemEndPosition(duration);
            update.setPersistentId(0);
            update.setTimestamp(0);
        }

        if ((update.eventType == 0) && (lastEvent != null) &&
                (lastEvent.eventType == 0)) {
            // An end record that follows another end record starts where that one ended, so spans
            // chain without gaps or overlaps.
            update.itemStartPosition = lastEvent.itemEndPosition;
        }

        // The snapshot is taken before sending, so the next call compares against this record as
        // adjusted here.
        lastEvent = new PlayActivityEvent(update);

        sendPlayActivity(context.getApplicationContext(), update.build());
    }

    /**
     * queueMode true starts the record at 0, for an item entered through an index change; false
     * uses the player's current position. itemStartPosition is set before fillCommonFields, so
     * this record and later end records carry it.
     */
    public final void sendPlayStartEvent(MusicPlayer player, boolean queueMode) {
        ItemUpdate update = new ItemUpdate();

        update.setEventType(1);
        player.requestItem(update, player.getCurrentIndex());
        itemStartPosition = queueMode ? 0 : player.getCurrentPosition();
        fillCommonFields(update);
        // Stored as pending before saveEvent, so it is kept even if saveEvent drops it; saveEvent
        // may also add a hint to this same object.
        pendingEvent = update;
        saveEvent(update);
    }
}
