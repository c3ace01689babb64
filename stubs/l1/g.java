// Stand-in for the info of one track of a group, as a track selector sees it.
package l1;

public final class g {
    public final int rendererIndex;
    public final p0.v0_2 group;
    public final int trackIndex;
    public final j_2 selector;
    public final int support;

    public g(int rendererIndex, p0.v0_2 group, int trackIndex, j_2 selector, int support) {
        this.rendererIndex = rendererIndex;
        this.group = group;
        this.trackIndex = trackIndex;
        this.selector = selector;
        this.support = support;
    }
}
