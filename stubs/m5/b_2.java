// Stand-in for the media engine's default track selector.
package m5;

import a5.n_2;

/**
 * The stand-in player gives each track group the first renderer that handles its format, so this selector
 * maps nothing: f() is null and overrides are not applied.
 */
public class b_2 extends d_2 {
    public d_2.a_2 f() {
        return null;
    }

    public void o(int rendererIndex, boolean disabled) {
    }

    public void g(int rendererIndex, n_2 groups, d_2.b_2 override) {
    }
}
