// Stand-in for a stream of a playlist: the playlist it loads (a) and the id it was told to play.
package d1;

import android.net.Uri;

public final class c_2 {
    public static final class Playlist {
        public Uri uri;

        public Uri b() {
            return uri;
        }
    }

    public final Playlist a = new Playlist();
    public String id;
    public boolean unpublished;
    public long reloadTime = androidx.media3.common.C.TIME_UNSET;

    /** Plays the id from now on, without a reload. */
    public void f(String id, boolean unpublished) {
        this.id = id;
        this.unpublished = unpublished;
    }

    /** Plays the id, reloading the playlist at uri from time. */
    public static void c(c_2 stream, Uri uri, long time, String id) {
        stream.a.uri = uri;
        stream.reloadTime = time;
        stream.id = id;
    }
}
