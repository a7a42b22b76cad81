// Stand-in for the media engine's format (clear dialect); it extends N4.j_2, so one format serves both dialects.
package media.base;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A track's format. Two formats are equal when all their fields are, initialization data by content.
 */
public final class Format extends N4.j_2 {
    public final String sampleMimeType;
    public final int channelCount;
    public final int sampleRate;
    public final List<byte[]> initializationData;

    public Format(String id, String sampleMimeType, int channelCount, int sampleRate,
                  List<byte[]> initializationData, String language) {
        super(id, sampleMimeType, language);
        this.sampleMimeType = sampleMimeType;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.initializationData = initializationData;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Format)) {
            return false;
        }
        Format other = (Format) o;
        if (!Objects.equals(this.a, other.a) || !Objects.equals(this.sampleMimeType, other.sampleMimeType)
            || !Objects.equals(this.y, other.y) || this.channelCount != other.channelCount
            || this.sampleRate != other.sampleRate
            || this.initializationData.size() != other.initializationData.size()) {
            return false;
        }
        for (int i = 0; i < this.initializationData.size(); i++) {
            if (!Arrays.equals(this.initializationData.get(i), other.initializationData.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.a, this.sampleMimeType, this.channelCount, this.sampleRate);
    }
}
