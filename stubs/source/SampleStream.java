// Stand-in for the media engine's sample stream (clear dialect); a period hands one to each enabled renderer.
package source;

import media.base.FormatHolder;
import media.sample.SampleBuffer;

public interface SampleStream extends a5.j_2 {
    boolean isReady();

    /**
     * Reads the format (-5) when formatRequired or not yet read, else the next sample or the end of stream
     * (-4), else nothing (-3).
     */
    int readData(FormatHolder formatHolder, SampleBuffer buffer, boolean formatRequired);
}
