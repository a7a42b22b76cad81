// Stand-in for the media engine's track group array (obfuscated dialect); the one kind of source.TrackGroupArray.
package a5;

import source.TrackGroupArray;

/**
 * a is the number of groups, b(i) group i, d the empty array.
 */
public final class n_2 extends TrackGroupArray {
    public static final n_2 d = new n_2();

    public final int a;
    private final m_2[] groups;

    public n_2(m_2... groups) {
        this.groups = groups;
        this.a = groups.length;
    }

    public m_2 b(int index) {
        return this.groups[index];
    }
}
