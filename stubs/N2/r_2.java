// Stand-in for the media engine's extractor output (obfuscated N2.r_2): receives the samples.
package N2;

public interface r_2 {
    void sample(String mimeType, byte[] data);
}
