// Stand-in for the support library's media session helper; the controller's call on it has no effect here.
package android.support.v4.media.session;

public final class a_2 {
    private a_2() {
    }

    public static void a(Object value) {
    }
}
