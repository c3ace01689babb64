/*
 * Exercises PlaylistController through its fields and methods directly: construction from a d1.d_2
 * source, track selection and what the host manifest's streams are told, timed exclusion of ids,
 * URI rewriting and collection, and release. The helpers build a source whose first group holds
 * ids a, b and c with current id a, plus a second group holding only z. Exclusion lifts its block
 * through a main-looper post, so the timing checks advance Robolectric's main looper clock instead
 * of sleeping.
 */
package app.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistControllerTest {

  @SafeVarargs
  static <T> ImmutableList<T> list(T... items) {
    return ImmutableList.copyOf(items);
  }

  /**
   * Each id maps to a URI whose query is in b-then-a order, so the rewrite checks can show a=9&b=1
   * coming out of b=1&a=2.
   */
  static d1.x_2 group(String current, String... ids) {
    d1.x_2 g = new d1.x_2();
    g.d = current;
    for (String id : ids) g.uris.put(id, Uri.parse("http://h/" + id + "?b=1&a=2"));
    return g;
  }

  static PlaylistController controller(l3.i_2 host) {
    // Only the first group's ids become allowed, and its current id becomes currentId, as the
    // first test checks; z stays outside the allowed set.
    d1.d_2 source = new d1.d_2(list(group("a", "a", "b", "c"), group("z", "z")), list(), list(), list());
    return new PlaylistController(null, source, host, null);
  }

  @Test
  public void constructsAndSelectsTellingTheStreams() {
    // A source with no groups is refused at construction.
    assertThrows(IllegalArgumentException.class,
        () -> new PlaylistController(null, new d1.d_2(list(), list(), list(), list()), null, null));
    d1.d_2 manifest = new d1.d_2();
    d1.c_2 loaded = new d1.c_2(), bare = new d1.c_2();
    // loaded gets a URI and bare does not, which is what tells the two streams apart in what each
    // is told below.
    loaded.a.uri = Uri.parse("http://h/p");
    manifest.h.put("1", loaded);
    manifest.h.put("2", bare);
    PlaylistController c = controller(new l3.i_2(manifest));
    assertEquals(Set.of("a", "b", "c"), c.allowedIds);
    assertEquals("a", c.currentId);

    // Unset time: the current id is picked again, nothing is told.
    c.trackList = list("z", "a", "b");
    c.selectTrack(C.TIME_UNSET);
    assertEquals("a", c.currentId);
    assertNull(loaded.id);
    assertNull(bare.id);

    // A set time skips the current id; the stream with a URI reloads from the time.
    c.selectTrack(5000);
    assertEquals("b", c.currentId);
    assertEquals("b", loaded.id);
    assertEquals(5000, loaded.reloadTime);
    assertEquals("b", bare.id);
    assertFalse(bare.unpublished);

    // Unset time on a change: every stream is told, unpublished while manifest.w is null.
    c.selectTrack(C.TIME_UNSET);
    assertEquals("a", loaded.id);
    assertTrue(loaded.unpublished);
    // The unset-time change leaves reloadTime alone; it still holds 5000 from the earlier call.
    assertEquals(5000, loaded.reloadTime);

    // No other allowed id: no change, nothing told.
    loaded.id = null;
    c.trackList = list("z", "a");
    // With a current and z not allowed, the list offers no other allowed id to move to.
    c.selectTrack(5000);
    assertEquals("a", c.currentId);
    assertNull(loaded.id);
  }

  @Test
  public void excludesAndAllowsAgainAfterTheDelay() {
    PlaylistController c = controller(null);
    // exclude reports false before prepared is set, and again while no track list offering another
    // id has been set.
    assertFalse(c.exclude(1000));
    c.prepared = true;
    assertFalse(c.exclude(1000));
    c.trackList = list("a", "b");
    // Excluding a moves currentId to b and blocks a for 1000 ms.
    assertTrue(c.exclude(1000));
    assertEquals("b", c.currentId);
    assertEquals(Set.of("a"), c.blockedIds);

    // At 999 ms a is still blocked, so excluding b finds no other allowed id and fails.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
    assertFalse(c.exclude(1000));
    // The 1000th ms runs the posted unblock: blockedIds empties and excluding b now goes back to
    // a.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertTrue(c.blockedIds.isEmpty());
    assertTrue(c.exclude(1000));
    assertEquals("a", c.currentId);
  }

  @Test
  public void rewritesAndCollectsUris() {
    n1.b_2 request = new n1.b_2();
    request.queryParameters.put("a", "9");
    Uri original = Uri.parse("http://h/p?b=1&a=2");
    assertEquals("http://h/p?a=9&b=1", PlaylistController.rewriteUri(original, request).toString());
    request.authority = "cdn";
    assertEquals("http://cdn/p?a=9&b=1", PlaylistController.rewriteUri(original, request).toString());

    d1.x_2 one = group(null, "k"), two = group(null, "k");
    one.a.b = "t1";
    two.a.b = "t2";
    request.uriOverrides = ImmutableMap.of("t2", Uri.parse("http://o/2"));
    n1.a_2 part = new n1.a_2();
    part.uriKey = "k";
    part.config = request;
    ImmutableList.Builder<Uri> rewritten = ImmutableList.builder();
    ImmutableList.Builder<Uri> originals = ImmutableList.builder();
    PlaylistController.collectUris(part, List.of(one, two), rewritten, originals);
    assertEquals(List.of(Uri.parse("http://cdn/k?a=9&b=1"), Uri.parse("http://o/2")), rewritten.build());
    assertEquals(List.of(one.uris.get("k"), two.uris.get("k")), originals.build());
  }

  @Test
  public void releasesOnceAndSafelyTwice() {
    PlaylistController c = controller(null);
    List<Object> callbacks = new ArrayList<>();
    // The loader subclass records each release callback, so the number of releases can be counted.
    c.loaderView.loader = new m1.o_2() {
      @Override public void release(Object callback) {
        callbacks.add(callback);
        super.release(callback);
      }
    };
    boolean[] ran = {false};
    c.loaderView.handler = new s0.e0_2(new Handler(Looper.getMainLooper()));
    // A post pending on the wrapped handler; ran stays false only if release removes it.
    c.loaderView.handler.a.postDelayed(() -> ran[0] = true, 10);
    c.loaderView.e = c.loaderView.f = c.loaderView.g = "state";
    c.loaderView.j = true;
    c.prepared = true;
    c.trackList = list("b");
    // Blocks a for 10 ms, so an unblock is still pending when release runs.
    assertTrue(c.exclude(10));

    c.release();
    // The second release must find nothing left to release.
    c.release();
    // 100 ms is well past both the 10 ms post and the 10 ms unblock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    // Exactly one release with a null callback: the second release never reached the loader.
    assertEquals(Arrays.asList((Object) null), callbacks);
    assertFalse(ran[0]);
    // a is still blocked, so release cancelled the pending unblock as well.
    assertEquals(Set.of("a"), c.blockedIds);
    n1.f_2 v = c.loaderView;
    assertEquals(Arrays.asList(null, null, null, null, null, false, false),
        Arrays.asList(v.loader, v.handler, v.e, v.f, v.g, v.j, c.prepared));
  }
}
