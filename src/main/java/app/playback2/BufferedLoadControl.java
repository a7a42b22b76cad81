/*
 * Wraps a delegate built from fixed arguments and forwards every call to it except d, which
 * decides whether to load the next period by reading the environment and the player's queue. The
 * player and environment fields are read only in d.
 */
package app.playback2;

import N4.m_2;
import N4.s_2;

import a5.n_2;

import android.net.Uri;

import app.media.MediaItem;
import app.media.QueueEntry;
import app.util.UriValidator;

public final class BufferedLoadControl implements m_2 {

    public final m_2 delegate;
    public final MusicPlayer player;
    public final PlaybackEnvironment environment;

    @Override
    public void a() {
        this.delegate.a();
    }

    @Override
    public void b() {
        this.delegate.b();
    }

    @Override
    public void c() {
        this.delegate.c();
    }

    @Override
    public void c(s_2[] renderers, n_2 trackGroups, m5.f_2 trackSelections) {
        this.delegate.c(renderers, trackGroups, trackSelections);
    }

    @Override
    public n5.b_2 d() {
        return this.delegate.d();
    }

    @Override
    public boolean a(long bufferedDurationUs) {
        return this.delegate.a(bufferedDurationUs);
    }

    @Override
    public boolean b(long bufferedDurationUs, boolean rebuffer) {
        return this.delegate.b(bufferedDurationUs, rebuffer);
    }

    // Buffers the next period only when both neighbouring queue items allow it.
    @Override
    public boolean d(a5.g_2.b_2 periodId, a5.f_2 loadingPeriod) {
        if (!this.environment.isBufferNextEnabled() || !this.environment.isNetworkAvailable()) {
            return false;
        }

        // Takes the entry before periodId.a and the entry at it; a null from either lookup means
        // no buffering.
        QueueEntry firstEntry = this.player.getItemAt(periodId.a - 1);
        QueueEntry secondEntry = this.player.getItemAt(periodId.a);
        if (firstEntry == null || secondEntry == null) {
            return false;
        }

        MediaItem firstItem = firstEntry.getItem();
        MediaItem secondItem = secondEntry.getItem();
        // Any pair that isn't two songs is declined.
        if (firstItem.isSong() && secondItem.isSong()) {
            // A second song whose asset URL parses and passes UriValidator is declined; a null or
            // invalid URL falls through to the check on loadingPeriod.
            if (secondItem.getAssetUrl() != null && UriValidator.isValid(Uri.parse(secondItem.getAssetUrl()))) {
                return false;
            }

            return !loadingPeriod.f();
        }

        return false;
    }

    /**
     * Keeps the player and environment for d; the delegate's arguments are constants, so every
     * instance gets the same settings.
     */
    public BufferedLoadControl(MusicPlayer musicPlayer, PlaybackEnvironment playbackEnvironment) {
        this.player = musicPlayer;
        this.environment = playbackEnvironment;

        this.delegate = new N4.c_2(new n5.f_2(true, 65536), 50000, 50000, 5000, 10000);
    }
}
