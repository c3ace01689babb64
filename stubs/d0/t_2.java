// Stand-in for a listener for window insets: one of the callback interfaces that app.player.TaggedDispatcher implements.
package d0;

public interface t_2 {
    s1_2 f(android.view.View v, s1_2 insets);
}
