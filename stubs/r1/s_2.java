// Stand-in for stream info: samples per second (e) and total samples (j).
package r1;

public final class s_2 {
    public int e;
    public long j;
}
