// Stand-in for utility methods.
package s0;

import android.os.Looper;

public final class i0_2 {
    private i0_2() {}

    /** This thread's looper, else the main one. */
    public static Looper w() {
        Looper looper = Looper.myLooper();
        return looper != null ? looper : Looper.getMainLooper();
    }

    /** value clamped to min..max. */
    public static long j(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }
}
