// Stand-in for a playback statistics listener: last error, added counters, last load data type.
package x0;

public final class j_2 {
    public androidx.media3.common.PlaybackException o;
    public int y;
    public int z;
    public int w;
}
