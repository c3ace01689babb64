// Stand-in for an immutable collection; hands on to Guava's ImmutableList.
package t3;

import com.google.common.collect.ImmutableList;

import java.util.AbstractList;
import java.util.List;

public class w0_2 extends AbstractList {
    final ImmutableList items;

    w0_2(List items) {
        this.items = ImmutableList.copyOf(items);
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
