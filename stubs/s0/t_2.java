// Stand-in for a data buffer handed to caption consumers: holds Media3's ParsableByteArray.
package s0;

import androidx.media3.common.util.ParsableByteArray;

public class t_2 {
    public final ParsableByteArray a;

    public t_2(byte[] data) {
        a = new ParsableByteArray(data);
    }
}
