// Stand-in for filter settings: flags in b.
package l2;

public final class s_2 {
    public int b;
}
