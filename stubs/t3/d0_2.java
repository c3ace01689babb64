// Stand-in for the builder of an immutable list.
package t3;

import java.util.ArrayList;

public final class d0_2 {
    private final ArrayList items = new ArrayList();

    public d0_2 b(Object item) {
        items.add(item);
        return this;
    }

    public g0_2 f() {
        return new g0_2(items);
    }
}
