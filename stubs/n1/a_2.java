// Stand-in for a request part: the key of the URI to use in each track (d1.x_2.b) and its settings.
package n1;

public final class a_2 {
    public String a;
    public b_2 c;
}
