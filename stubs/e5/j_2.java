// Stand-in for the media engine's text output, which the text renderer feeds.
package e5;

public interface j_2 {
}
