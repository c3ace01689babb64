// Stand-in for a filtered entry: its value in g.
package l2;

public final class y_2 {
    public Object g;
}
