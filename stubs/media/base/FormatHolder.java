// Stand-in for the media engine's format holder: where a sample stream puts the format it reads.
package media.base;

public final class FormatHolder {
    public Format format;
}
