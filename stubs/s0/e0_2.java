// Stand-in for a handler wrapper.
package s0;

import android.os.Handler;

public final class e0_2 {
    public final Handler a;

    public e0_2(Handler a) {
        this.a = a;
    }

    /** Drops all of its pending work. */
    public void f() {
        a.removeCallbacksAndMessages(null);
    }
}
