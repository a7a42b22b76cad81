package app.playback.asset;

import app.media.MediaAssetInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads a downloaded MP4 file's movie header and its protection ("sinf") box into the asset info.
 */
public final class AssetFileReader {
    private static final long TIME_UNSET = -9223372036854775807L;

    public final File file;

    public AssetFileReader(File file) {
        this.file = file;
    }

    /**
     * Fails unless the file is an MP4 file with a movie header. A file without a sinf box is
     * unprotected and leaves sinf null. Stops when the thread is interrupted.
     */
    public void fillMetadata(MediaAssetInfo info) throws IOException, InterruptedException {
        try (RandomAccessFile input = new RandomAccessFile(this.file, "r")) {
            readBoxes(input, 0L, input.length(), info);
        }
        if (info.durationUs == TIME_UNSET) {
            throw new IOException("No movie header in " + this.file);
        }
    }

    private static void readBoxes(RandomAccessFile input, long start, long end, MediaAssetInfo info) throws IOException, InterruptedException {
        long position = start;
        while (position + 8 <= end) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            input.seek(position);
            long size = input.readInt() & 0xFFFFFFFFL;
            byte[] name = new byte[4];
            input.readFully(name);
            String type = new String(name, StandardCharsets.US_ASCII);
            int header = 8;
            if (size == 1) {
                size = input.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - position;
            }
            if (size < header || position + size > end) {
                throw new IOException("Bad '" + type + "' box at " + position);
            }
            long body = position + header;
            long boxEnd = position + size;
            switch (type) {
                case "moov": case "trak": case "mdia": case "minf": case "stbl":
                    readBoxes(input, body, boxEnd, info);
                    break;
                case "stsd":
                    // version, flags and entry count come before the sample entries
                    readBoxes(input, body + 8, boxEnd, info);
                    break;
                case "enca":
                    // an encrypted audio sample entry keeps its boxes after 28 bytes of fields
                    readBoxes(input, body + 28, boxEnd, info);
                    break;
                case "encv":
                    readBoxes(input, body + 78, boxEnd, info);
                    break;
                case "mvhd":
                    readMovieHeader(input, info);
                    break;
                case "sinf":
                    info.sinf = new byte[(int) (boxEnd - body)];
                    input.readFully(info.sinf);
                    break;
                default:
                    break;
            }
            position = boxEnd;
        }
    }

    private static void readMovieHeader(RandomAccessFile input, MediaAssetInfo info) throws IOException {
        int version = input.readInt() >>> 24;
        input.skipBytes(version == 1 ? 16 : 8);
        long timescale = input.readInt() & 0xFFFFFFFFL;
        long duration = version == 1 ? input.readLong() : input.readInt() & 0xFFFFFFFFL;
        if (timescale == 0) {
            throw new IOException("Movie header without a timescale");
        }
        info.durationUs = duration * 1000000L / timescale;
    }
}
