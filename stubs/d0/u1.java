// Stand-in for the insets controller used on API 26 to 29; androidx.core picks the platform path itself,
// so the last argument (a mode of the original) is not used.
package d0;

import android.view.Window;

public final class u1 extends q0.i_2 {
    public u1(Window window, l3.i_2 decorView, int mode) {
        super(window, decorView);
    }
}
