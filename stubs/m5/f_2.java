// Stand-in for the media engine's track selection array (obfuscated dialect); selection.TrackSelectionArray extends it.
package m5;

public class f_2 {
}
