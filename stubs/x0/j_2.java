// Stand-in for a playback statistics listener: last error, added counters, last load data type.
package x0;

public final class j_2 {
    public androidx.media3.common.PlaybackException playerError;
    public int droppedFrames;
    public int playedFrames;
    public int ioErrorType;
}
