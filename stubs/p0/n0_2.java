// Stand-in for a player listener; each callback does nothing unless overridden.
package p0;

import java.util.List;

public interface n0_2 {
    default void onMediaMetadataChanged(d0_2 mediaMetadata) {}

    default void onAudioAttributesChanged(d_2 audioAttributes) {}

    default void onTrackSelectionParametersChanged(z0_2 parameters) {}

    default void onCues(r0.c_2 cueGroup) {}

    default void onCues(List cues) {}

    default void onMetadata(f0_2 metadata) {}
}
