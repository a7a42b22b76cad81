// Stand-in for the media engine's mapping track selector: its mapped track info and selection override.
package m5;

import a5.n_2;

public abstract class d_2 {
    /**
     * Mapped track info: a is the renderer count, a(i) the groups mapped to renderer i.
     */
    public static final class a_2 {
        public final int a;
        private final n_2[] groups;

        public a_2(n_2[] groups) {
            this.groups = groups;
            this.a = groups.length;
        }

        public n_2 a(int rendererIndex) {
            return this.groups[rendererIndex];
        }
    }

    /**
     * An override that selects the given tracks of one group.
     */
    public static final class b_2 {
        public final c_2.a_2 factory;
        public final int groupIndex;
        public final int[] tracks;

        public b_2(c_2.a_2 factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }
}
