// Stand-in for a multivariant playlist: its groups by type (0 video, 1 audio, 2 text, 3 image) and its
// streams by id.
package d1;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Map;

public final class d_2 {
    private final ImmutableList<x_2>[] groups;
    public Object w;
    public final Map<String, c_2> h = new HashMap<>();

    @SafeVarargs
    public d_2(ImmutableList<x_2>... groups) {
        this.groups = groups;
    }

    public ImmutableList<x_2> c(int type) {
        return groups[type];
    }
}
