// Stand-in for the media engine's track group: the formats of one track's alternatives.
package a5;

import N4.j_2;

/**
 * a is the number of formats, b(i) format i.
 */
public final class m_2 {
    public final int a;
    private final j_2[] formats;

    public m_2(j_2... formats) {
        this.formats = formats;
        this.a = formats.length;
    }

    public j_2 b(int index) {
        return this.formats[index];
    }
}
