// Stand-in for the window insets controller (hands on to androidx.core's WindowInsetsControllerCompat),
// which also carries the argument check used by app.player.PlaylistController.
package q0;

import androidx.core.view.WindowInsetsControllerCompat;

public abstract class i_2 {
    private final WindowInsetsControllerCompat controller;

    protected i_2(android.view.Window window, l3.i_2 decorView) {
        controller = new WindowInsetsControllerCompat(window, (android.view.View) decorView.f);
    }

    /** Hides the given insets types. */
    public void X(int types) {
        controller.hide(types);
    }

    /** Hidden bars come back only for a while, on a swipe. */
    public void u0() {
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public static void z(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
