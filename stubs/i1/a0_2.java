// Stand-in for load event data: its data type in a.
package i1;

public final class a0_2 {
    public int a;
}
