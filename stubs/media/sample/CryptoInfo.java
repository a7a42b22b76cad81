// Stand-in for the media engine's sample crypto info.
package media.sample;

import java.util.Arrays;

/**
 * The copy constructor copies the key and iv, and equality compares their contents.
 */
public final class CryptoInfo {
    public int mode;
    public byte[] key;
    public byte[] iv;

    public CryptoInfo() {
    }

    public CryptoInfo(CryptoInfo other) {
        this.mode = other.mode;
        this.key = other.key == null ? null : other.key.clone();
        this.iv = other.iv == null ? null : other.iv.clone();
    }

    public void clear() {
        this.mode = 0;
        this.key = null;
        this.iv = null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CryptoInfo)) {
            return false;
        }
        CryptoInfo other = (CryptoInfo) o;
        return this.mode == other.mode && Arrays.equals(this.key, other.key) && Arrays.equals(this.iv, other.iv);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * this.mode + Arrays.hashCode(this.key)) + Arrays.hashCode(this.iv);
    }
}
