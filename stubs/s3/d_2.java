// Stand-in for a function: one of the callback interfaces that app.player.TaggedDispatcher implements.
package s3;

public interface d_2 {
    Object apply(Object value);
}
