// Stand-in for the media engine's sample stream (obfuscated dialect); source.SampleStream extends it.
package a5;

public interface j_2 {
}
