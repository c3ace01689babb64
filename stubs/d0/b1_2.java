// Stand-in for the window helper that lets a window draw behind the system bars; hands on to androidx.core.
package d0;

import android.view.Window;

import androidx.core.view.WindowCompat;

public final class b1_2 {
    private b1_2() {}

    /** API 35 and later; androidx.core picks the platform path, so it is the same as b. */
    public static void c(Window window) {
        b(window);
    }

    /** API 30 and later. */
    public static void b(Window window) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
    }
}
