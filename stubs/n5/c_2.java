// Stand-in for the media engine's data source, the key of a transfer.
package n5;

public interface c_2 {
}
