package app.metadata;

/**
 * A timed ID3 frame from a playing item's metadata track: its frame id, the owner of a private
 * (PRIV) frame, and its data.
 */
public final class Id3Frame {
    public final String frameId;
    public final String owner;
    public final byte[] data;

    public Id3Frame(String frameId, String owner, byte[] data) {
        this.frameId = frameId;
        this.owner = owner;
        this.data = data;
    }

    public String getFrameId() {
        return this.frameId;
    }

    public String getOwner() {
        return this.owner;
    }

    public byte[] getData() {
        return this.data;
    }
}
