// Stand-in for a factory of track infos for a track group: one of the callback interfaces that app.player.TaggedDispatcher implements.
package l1;

import androidx.media3.common.TrackGroup;

import com.google.common.collect.ImmutableCollection;

public interface l_2 {
    ImmutableCollection b(int index, TrackGroup trackGroup, int[] support);
}
