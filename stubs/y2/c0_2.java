// Stand-in for a caption reader: its outputs.
package y2;

public final class c0_2 {
    public androidx.media3.extractor.TrackOutput[] c;
}
