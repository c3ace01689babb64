// Stand-in for a player and its state: state e carries the media metadata in Q.
package w0;

public final class w_2 {
    public w_2 e;
    public p0.d0_2 Q;
}
