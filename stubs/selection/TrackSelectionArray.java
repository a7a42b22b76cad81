// Stand-in for the media engine's track selection array (clear dialect), the same array as m5.f_2.
package selection;

/**
 * The selection made for each renderer, null where a renderer got none.
 */
public final class TrackSelectionArray extends m5.f_2 {
    public final TrackSelection[] selections;

    public TrackSelectionArray(TrackSelection... selections) {
        this.selections = selections;
    }
}
