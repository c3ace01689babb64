// Stand-in for a task by kind; kind 2, the only one the code posts, allows a blocked id of an
// app.player.PlaylistController again.
package androidx.activity;

public final class k_2 implements Runnable {
    private final Object owner;
    private final Object value;
    private final int kind;

    public k_2(Object owner, Object value, int kind) {
        this.owner = owner;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) {
            ((app.player.PlaylistController) owner).blockedIds.remove(value);
        }
    }
}
