// Stand-in for the media engine's parsable byte array (obfuscated l2.z_2): a byte array read
// from a position. Only the members the project calls.
package l2;

public final class z_2 {
    private byte[] data;
    private int position;

    public z_2(int size) {
        this.data = new byte[size];
    }

    /** Rewinds to 0 and makes room for limit bytes. */
    public void P(int limit) {
        if (this.data.length < limit) {
            this.data = new byte[limit];
        }
        this.position = 0;
    }

    /** The backing array. */
    public byte[] e() {
        return this.data;
    }

    /** Reads 4 bytes big-endian as an unsigned value and moves past them. */
    public long I() {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | (this.data[this.position++] & 0xFF);
        }
        return value;
    }
}
