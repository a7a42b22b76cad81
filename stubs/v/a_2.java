// Stand-in for the support library's array map: a plain hash map.
package v;

import java.util.HashMap;

public final class a_2<K, V> extends HashMap<K, V> {
    public a_2() {
    }

    public a_2(int capacity) {
        super(capacity);
    }
}
