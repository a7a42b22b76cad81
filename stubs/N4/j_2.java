// Stand-in for the media engine's track format (obfuscated dialect); media.base.Format extends it.
package N4;

/**
 * A track format: a is the track id, f the sample MIME type, y the language.
 */
public class j_2 {
    public final String a;
    public final String f;
    public final String y;

    public j_2(String id, String sampleMimeType, String language) {
        this.a = id;
        this.f = sampleMimeType;
        this.y = language;
    }
}
