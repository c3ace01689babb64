// Stand-in for a group of playlists: its current id (d), its track (a) and the URI of each id (uris).
package d1;

import android.net.Uri;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class x_2 {
    public static final class Track {
        public String b;
    }

    public String d;
    public Track a = new Track();
    public Map<String, Uri> uris = new LinkedHashMap<>();

    /** The ids of this group. */
    public Collection<String> ids() {
        return uris.keySet();
    }
}
