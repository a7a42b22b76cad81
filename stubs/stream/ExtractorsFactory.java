// Stand-in for the media engine's extractors factory; the stand-in source reads samples without extractors.
package stream;

public interface ExtractorsFactory {
    ExtractorsFactory DEFAULT = new ExtractorsFactory() {
    };
}
