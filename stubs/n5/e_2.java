// Stand-in for the media engine's data spec, the description of a transfer.
package n5;

public class e_2 {
}
