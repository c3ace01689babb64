// Stand-in for decoder counters.
package w0;

public final class c_2 {
    public int g;
    public int e;
}
