// Stand-in for the media engine's streaming/progressive media source: it reads the asset's bytes and, without
// decoding, plays them as fixed-size AAC access units.
package stream;

import a5.m_2;
import a5.n_2;

import allocation.Allocator;

import android.net.Uri;

import app.media.AssetException;

import config.StreamingConfig;

import media.base.Format;
import media.base.FormatHolder;
import media.sample.SampleBuffer;

import player.Player;
import player.Timeline;

import policy.DefaultLoadErrorPolicy;

import selection.TrackSelection;

import source.MediaPeriod;
import source.MediaSource;
import source.SampleStream;
import source.SinglePeriodTimeline;
import source.TrackGroupArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the whole asset when prepared: a file Uri or plain path, or http(s). The bytes are taken as
 * 4096-byte samples of 1024 frames of 44.1 kHz stereo AAC, so the timeline's duration follows from the
 * size. A Uri that cannot be read gives a timeline of unknown duration and a period whose
 * maybeThrowPrepareError throws.
 */
public final class MediaSourceImpl implements MediaSource {
    private static final int SAMPLE_SIZE = 4096;
    private static final int SAMPLE_FRAMES = 1024;
    private static final int SAMPLE_RATE = 44100;
    private static final Format FORMAT = new Format("0", "audio/mp4a-latm", 2, SAMPLE_RATE,
        Collections.singletonList(new byte[]{0x12, 0x10}), null);
    private static final long END_OF_SOURCE = Long.MIN_VALUE;

    private final Uri uri;
    private byte[] data;
    private IOException error;

    public MediaSourceImpl(Uri manifestUri, StreamingConfig config, ExtractorsFactory extractorsFactory,
                           int minLoadableRetryCount, Object eventHandler, Object eventListener,
                           DefaultLoadErrorPolicy loadErrorPolicy) {
        // Only the Uri is kept; the config, extractors factory, retry count, event handler, event
        // listener and load error policy are ignored, where the library's source uses them for
        // loading, retries and event reporting.
        this.uri = manifestUri;
    }

    @Override
    public void prepareSource(Player player, boolean isTopLevelSource, SourceInfoListener listener) {
        // The whole asset is read on the calling thread before the timeline is reported, where the
        // library's source loads on its own loader thread.
        try (InputStream in = open(this.uri)) {
            this.data = in.readAllBytes();
        } catch (IOException e) {
            this.error = e;
        }
        long durationUs = this.data == null ? Timeline.TIME_UNSET : timeUs(sampleCount(this.data));
        listener.onSourceInfoRefreshed(this,
            new SinglePeriodTimeline(durationUs, durationUs, 0, 0, this.data != null, false), null);
    }

    /**
     * A read failure is reported by the period, whose maybeThrowPrepareError may throw.
     */
    @Override
    public void maybeThrowPrepareError() {
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator) {
        return new Period(this.data);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
    }

    @Override
    public void releaseSource() {
        this.data = null;
    }

    private static InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new URL(uri.toString()).openStream();
        }
        return new FileInputStream(new File(uri.getPath()));
    }

    private static int sampleCount(byte[] data) {
        return (data.length + SAMPLE_SIZE - 1) / SAMPLE_SIZE;
    }

    private static long timeUs(int sample) {
        return sample * (long) SAMPLE_FRAMES * 1_000_000L / SAMPLE_RATE;
    }

    private final class Period implements MediaPeriod {
        private final byte[] data;
        private final TrackGroupArray trackGroups = new n_2(new m_2(FORMAT));
        private final List<Stream> streams = new ArrayList<>();

        Period(byte[] data) {
            this.data = data;
        }

        @Override
        public void prepare(Callback callback, long positionUs) {
            if (this.data != null) {
                callback.onPrepared(this);
            }
        }

        @Override
        public void maybeThrowPrepareError() throws AssetException {
            IOException error = MediaSourceImpl.this.error;
            if (error != null) {
                throw (AssetException) new AssetException("Cannot read " + MediaSourceImpl.this.uri + ": "
                    + error.getMessage()).initCause(error);
            }
        }

        @Override
        public TrackGroupArray getTrackGroups() {
            return this.trackGroups;
        }

        @Override
        public long selectTracks(TrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
                                 boolean[] streamResetFlags, long positionUs) {
            // mayRetainStreamFlags is ignored: a stream already present for a non-null selection
            // is always kept, where the library's period drops and recreates a stream that may not
            // be retained.
            for (int i = 0; i < selections.length; i++) {
                if (selections[i] == null) {
                    streams[i] = null;
                } else if (streams[i] == null) {
                    Stream stream = new Stream(this.data, this.sampleAt(positionUs));
                    this.streams.add(stream);
                    streams[i] = stream;
                    streamResetFlags[i] = true;
                }
            }
            return positionUs;
        }

        @Override
        public long seekToUs(long positionUs) {
            int sample = this.sampleAt(positionUs);
            for (Stream stream : this.streams) {
                stream.next = sample;
            }
            return timeUs(sample);
        }

        private int sampleAt(long positionUs) {
            return (int) Math.min(positionUs * SAMPLE_RATE / (SAMPLE_FRAMES * 1_000_000L), sampleCount(this.data));
        }

        @Override
        public void discardBuffer(long positionUs) {
        }

        @Override
        public long readDiscontinuity() {
            return Timeline.TIME_UNSET;
        }

        /** The whole asset is held, so everything is buffered and nothing is left to load. */
        @Override
        public long getBufferedPositionUs() {
            return END_OF_SOURCE;
        }

        @Override
        public long getNextLoadPositionUs() {
            return END_OF_SOURCE;
        }

        @Override
        public boolean continueLoading(long positionUs) {
            return false;
        }

        @Override
        public boolean isLoading() {
            return false;
        }
    }

    /**
     * Delivers the format first, then each sample with its time, then the end of stream at the duration.
     */
    private static final class Stream implements SampleStream {
        private final byte[] data;
        private int next;
        private boolean formatRead;

        Stream(byte[] data, int next) {
            this.data = data;
            this.next = next;
        }

        @Override
        public boolean isReady() {
            // Always true here, since the asset is held in memory; the library's stream reports
            // readiness from the samples it has loaded.
            return true;
        }

        @Override
        public int readData(FormatHolder formatHolder, SampleBuffer buffer, boolean formatRequired) {
            if (formatRequired || !this.formatRead) {
                formatHolder.format = FORMAT;
                this.formatRead = true;
                return -5;
            }
            int count = sampleCount(this.data);
            if (this.next >= count) {
                buffer.flags |= SampleBuffer.FLAG_END_OF_STREAM;
                buffer.timeUs = timeUs(count);
                return -4;
            }
            int offset = this.next * SAMPLE_SIZE;
            int length = Math.min(SAMPLE_SIZE, this.data.length - offset);
            buffer.ensureSpaceForWrite(length);
            buffer.data.put(this.data, offset, length);
            buffer.timeUs = timeUs(this.next++);
            return -4;
        }
    }
}
