// Stand-in for the info of one track of a group, as a track selector sees it.
package l1;

import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

public final class g {
    public final int rendererIndex;
    public final TrackGroup group;
    public final int trackIndex;
    public final DefaultTrackSelector.Parameters selector;
    public final int support;

    public g(int rendererIndex, TrackGroup group, int trackIndex, DefaultTrackSelector.Parameters selector,
            int support) {
        this.rendererIndex = rendererIndex;
        this.group = group;
        this.trackIndex = trackIndex;
        this.selector = selector;
        this.support = support;
    }
}
