// Stand-in for an immutable list.
package t3;

import java.util.List;

public class g0_2 extends w0_2 {
    public g0_2(List items) {
        super(items);
    }

    public static d0_2 i() {
        return new d0_2();
    }

    @Override
    public e0_2 listIterator(int index) {
        return new e0_2(items.listIterator(index));
    }
}
