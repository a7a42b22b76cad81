// Stand-in for the media engine's decoder counters (media dialect); the same counters as P4.e_2.
package media.sample;

public final class SampleCounter extends P4.e_2 {
    public int inputBufferCount;
}
