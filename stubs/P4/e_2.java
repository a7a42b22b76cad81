// Stand-in for the media engine's decoder counters (obfuscated dialect); media.sample.SampleCounter extends it.
package P4;

public class e_2 {
}
