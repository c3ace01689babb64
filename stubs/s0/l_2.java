// Stand-in for a consumer: one of the callback interfaces that app.player.TaggedDispatcher implements.
package s0;

public interface l_2 {
    void accept(Object value);
}
