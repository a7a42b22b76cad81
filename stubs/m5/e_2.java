// Stand-in for the media engine's track selection (obfuscated dialect); selection.TrackSelection extends it.
package m5;

public interface e_2 {
}
