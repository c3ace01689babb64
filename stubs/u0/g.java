// Stand-in for an owner of a lifecycle: one of the callback interfaces that app.player.TaggedDispatcher implements.
package u0;

public interface g {
    u0.h_2 s();
}
