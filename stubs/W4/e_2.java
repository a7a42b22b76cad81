// Stand-in for the media engine's metadata output, which the metadata renderer feeds.
package W4;

public interface e_2 {
}
