// Stand-in for a track group: its number of tracks in a.
package p0;

public final class v0_2 {
    public int a;
}
