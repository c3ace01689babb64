// Stand-in for a seek map from time to sample index: one of the callback interfaces that app.player.TaggedDispatcher implements.
package r1;

public interface f_2 {
    long e(long timeUs);
}
