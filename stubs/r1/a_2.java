// Stand-in for the caption-data consumers; hands on to Media3's CeaUtil: c reads a SEI buffer (and only its
// CEA-608/708 messages reach the outputs), d reads bare cc_data.
package r1;

import androidx.media3.extractor.CeaUtil;
import androidx.media3.extractor.TrackOutput;

public final class a_2 {
    private a_2() {}

    /** Consumes a SEI buffer. */
    public static void c(long timeUs, s0.t_2 data, TrackOutput[] outputs) {
        CeaUtil.consume(timeUs, data.a, outputs);
    }

    /** Consumes caption data. */
    public static void d(long timeUs, s0.t_2 data, TrackOutput[] outputs) {
        CeaUtil.consumeCcData(timeUs, data.a, outputs);
    }
}
