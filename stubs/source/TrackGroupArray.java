// Stand-in for the media engine's track group array (clear dialect); its one kind is a5.n_2.
package source;

public class TrackGroupArray {
}
