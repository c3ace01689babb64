// Stand-in for a player and its state: state e carries the media metadata in Q.
package w0;

public final class w_2 {
    public w_2 e;
    public androidx.media3.common.MediaMetadata Q;
}
