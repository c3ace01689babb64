// Stand-in for the caption-data consumers: no parser of that data is to be had, so both hand the data
// on to every output unchanged.
package r1;

public final class a_2 {
    private a_2() {}

    /** Consumes a SEI buffer. */
    public static void c(long timeUs, s0.t_2 data, t0.v_2[] outputs) {
        for (t0.v_2 output : outputs) {
            output.a(timeUs, data);
        }
    }

    /** Consumes caption data. */
    public static void d(long timeUs, s0.t_2 data, t0.v_2[] outputs) {
        for (t0.v_2 output : outputs) {
            output.a(timeUs, data);
        }
    }
}
