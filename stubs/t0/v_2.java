// Stand-in for a consumer of timed data: one of the callback interfaces that app.player.TaggedDispatcher implements.
package t0;

public interface v_2 {
    void a(long timeUs, androidx.media3.common.util.ParsableByteArray data);
}
