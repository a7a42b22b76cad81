// Stand-in for the media engine's fixed track selection and its factory.
package m5;

import a5.m_2;

import selection.TrackSelection;

/**
 * Selects one track of one group; the stand-in player makes one for each group it gives a renderer.
 */
public final class c_2 implements TrackSelection {
    public c_2(m_2 group, int track) {
    }

    /**
     * Factory of fixed selections, named in a selection override.
     */
    public static final class a_2 {
    }
}
