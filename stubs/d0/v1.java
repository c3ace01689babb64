// Stand-in for the insets controller used on API 35 and later; androidx.core picks the platform path itself,
// so the last argument (a mode of the original) is not used.
package d0;

import android.view.Window;

public final class v1 extends q0.i_2 {
    public v1(Window window, l3.i_2 decorView, int mode) {
        super(window, decorView);
    }
}
