/*
 * Manages track selection for a player and rewrites media URIs. The constructor reads four group
 * lists from the source, requires at least one video group, and takes the allowed ids and the
 * starting currentId from the first video group. selectTrack walks trackList in order to find an
 * allowed, unblocked id, and calls notifyTrackChanged when the id changes so every stream in the
 * host's manifest hears about it. exclude does nothing until prepared is true and trackList is
 * set. release clears loader state and pending handler work and resets prepared.
 */
package app.player;

import android.net.Uri;
import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.util.Util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.UnmodifiableListIterator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import s0.e0_2;

public final class PlaylistController {
    public final n1.f_2 loaderView;
    public final l3.i_2 host;
    public final m1.d_2 mediaFactory;
    public final ImmutableList<d1.x_2> videoGroups;
    public final ImmutableList<d1.x_2> audioGroups;
    public final ImmutableList<d1.x_2> textGroups;
    public final ImmutableList<d1.x_2> imageGroups;
    public ImmutableList<String> trackList;
    public boolean prepared;
    public final HashSet<String> allowedIds;
    public final HashSet<String> blockedIds;
    public final e0_2 handler;
    public String currentId;

    /**
     * Throws NullPointerException if any of source.c(0) to c(3) is null, and
     * IllegalArgumentException if there are no video groups. The handler runs on the current
     * thread's looper, or on the main looper when the thread has none.
     */
    public PlaylistController(l3.i_2 dataSourceSupplier, d1.d_2 source, l3.i_2 host, m1.d_2 mediaFactory)
    {
        this.loaderView = new n1.f_2(new TaggedDispatcher(0, dataSourceSupplier));
        this.host = host;
        this.mediaFactory = mediaFactory;
        this.videoGroups = Objects.requireNonNull(source.c(0));
        this.audioGroups = Objects.requireNonNull(source.c(1));
        this.textGroups = Objects.requireNonNull(source.c(2));
        this.imageGroups = Objects.requireNonNull(source.c(3));
        Preconditions.checkArgument(!this.videoGroups.isEmpty());
        d1.x_2 first = this.videoGroups.get(0);
        this.allowedIds = new HashSet<>(first.ids());
        this.blockedIds = new HashSet<>();
        this.handler = new e0_2(new Handler(Util.getCurrentOrMainLooper(), null));
        this.currentId = first.d;
    }

    public static Uri.Builder rewriteUri(Uri original, n1.b_2 request) {
        // The query is cleared and rebuilt from a TreeMap, so parameters come out sorted by name
        // and request.queryParameters win over same-named originals. With ?b=1&a=2 and
        // request.queryParameters {a=9}, the result is ?a=9&b=1.
        Uri.Builder builder = original.buildUpon().clearQuery();

        // The authority is replaced only when request.authority is set.
        if (request.authority != null) {
            builder.authority(request.authority);
        }

        TreeMap<String, String> params = new TreeMap<>();

        // query params
        for (String name : original.getQueryParameterNames()) {
            String value = original.getQueryParameter(name);
            Objects.requireNonNull(value);
            params.put(name, value);
        }

        params.putAll(request.queryParameters);

        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }

        return builder;
    }

    /**
     * For each track, the URI is looked up under part.uriKey. An override keyed by the track's id
     * wins over rewriting. rewrittenUris and originalUris receive one entry each per track, so the
     * same index in both lists refers to the same track.
     */
    public static void collectUris(n1.a_2 part, List<d1.x_2> list, ImmutableList.Builder<Uri> rewrittenUris,
            ImmutableList.Builder<Uri> originalUris) {
        n1.b_2 config = part.config;
        ImmutableMap<String, Uri> overrides = config.uriOverrides;

        for (d1.x_2 track : list) {
            String key = part.uriKey;
            Uri uri = track.uris.get(key);
            String id = track.a.b;
            // A track with no URI under this key throws here, and so does an override mapped to
            // null.
            Objects.requireNonNull(uri);
            Uri rewritten = null;

            if (overrides.containsKey(id)) {
                rewritten = overrides.get(id);
                Objects.requireNonNull(rewritten);
            } else {
                rewritten = rewriteUri(uri, config).build();
            }

            if (rewritten != null) {
                rewrittenUris.add(rewritten);
                originalUris.add(uri);
            }
        }
    }

    /**
     * Returns true only when selection moved away from the previous id. It returns false when not
     * prepared, when trackList is null, or when no other allowed, unblocked id exists.
     */
    public final boolean exclude(long time) {
        if (prepared && trackList != null) {
            boolean changed = false;
            String prev = currentId;

            selectTrack(time);

            if (!currentId.equals(prev)) {
                changed = true;
                // Blocking prev keeps later selectTrack calls from choosing it again. time is also
                // passed to postDelayed as the delay in milliseconds for a runnable built from
                // this and prev.
                blockedIds.add(prev);
                handler.a.postDelayed(new androidx.activity.k_2(this, prev, 2), time);
            }

            return changed;
        }

        return false;
    }

    /**
     * Does nothing when host is null. unpublished is true only when time is unset and manifest.w
     * is null.
     */
    public final void notifyTrackChanged(long time) {
        if (host != null) {
            String id = currentId;
            d1.d_2 manifest = (d1.d_2)host.f;
            boolean unpublished = time == C.TIME_UNSET && manifest.w == null;

            for (d1.c_2 stream : manifest.h.values()) {
                Uri inner = null;

                // A stream takes the three-argument static path only when time is set and
                // stream.a.b() returns a URI. Otherwise it gets f(id, unpublished).
                if (time != C.TIME_UNSET) {
                    inner = stream.a.b();
                }

                if (inner == null) {
                    stream.f(id, unpublished);
                } else {
                    d1.c_2.c(stream, inner, time, id);
                }
            }
        }
    }

    /**
     * trackList must be non-null. The first match in list order wins, and if nothing matches
     * currentId stays as it was. Example: trackList [a, b, c], current a, blocked {b}, time set: a
     * is skipped as current, b is skipped as blocked, and c is chosen. With an unset time, a is
     * chosen again and nothing is notified.
     */
    public final void selectTrack(long time)
    {
        String old = currentId;
        UnmodifiableListIterator<String> it = trackList.listIterator(0);

        while (it.hasNext()) {

            String next = it.next();

            // An unset time lets the current id be picked again
            if (time != C.TIME_UNSET && next.equals(old)) {
                continue;
            }

            if (allowedIds.contains(next) && !blockedIds.contains(next)) {
                currentId = next;
                break;
            }
        }

        if (!currentId.equals(old)) {
            notifyTrackChanged(time);
        }
    }

    /**
     * The loader is released before its reference is dropped, and pending handler work is cleared
     * on both handlers. After prepared is set to false, exclude returns false until prepared is
     * set again.
     */
    public final void release() {
        n1.f_2 view = this.loaderView;
        m1.o_2 loader = view.loader;

        if (loader != null) {
            loader.release(null);
            view.loader = null;
        }

        e0_2 pendingHandler = view.handler;
        if (pendingHandler != null) {
            pendingHandler.f();
            view.handler = null;
        }

        view.e = null;
        view.g = null;
        view.f = null;
        view.j = false;
        this.handler.f();
        this.prepared = false;
    }
}
