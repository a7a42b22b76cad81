// Stand-in for the media engine's track selection (clear dialect); m5.c_2 is the one the player makes.
package selection;

public interface TrackSelection extends m5.e_2 {
}
