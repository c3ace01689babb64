// Stand-in for a request part: the key of the URI to use in each track (d1.x_2.uris) and its settings.
package n1;

public final class a_2 {
    public String uriKey;
    public b_2 config;
}
