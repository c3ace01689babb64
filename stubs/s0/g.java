// Stand-in for a listener event: one of the callback interfaces that app.player.TaggedDispatcher implements.
package s0;

public interface g {
    void c(Object listener);
}
