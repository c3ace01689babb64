// Stand-in for a receiver of content committed by an input method: one of the callback interfaces that app.player.TaggedDispatcher implements.
package f4;

public interface l_2 {
    boolean g(l3.i_2 contentInfo, int flags, android.os.Bundle extras);
}
