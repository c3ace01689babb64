// Stand-in for a factory of track infos for a track group: one of the callback interfaces that app.player.TaggedDispatcher implements.
package l1;

public interface l_2 {
    com.google.common.collect.ImmutableCollection b(int index, p0.v0_2 trackGroup, int[] support);
}
