// Stand-in for the view of a playlist loader that app.player.PlaylistController releases: the loader,
// the handler of its pending work, and its state.
package n1;

public final class f_2 {
    public m1.o_2 loader;
    public s0.e0_2 handler;
    public Object e;
    public Object f;
    public Object g;
    public boolean j;

    public f_2(app.player.TaggedDispatcher callback) {
    }
}
