/*
 * Checks TaggedDispatcher, which wraps one target object and acts on it according to an int kind
 * or the constructor used. Its roles here are caption reader consumer, collector, filter and
 * track-info builder; it also forwards player-listener and stats events, answers permissions and
 * maps time to samples. It further dispatches insets, gives a lifecycle and commits input-method
 * content. The kind picks the behaviour for consume and invoke, while the other methods act on
 * whatever target was wrapped. Each test builds a fresh dispatcher around a real media3 or Android
 * object, or around a small recording implementation, and checks what reaches that object.
 */
package app.player;

import static org.junit.Assert.*;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.View;
import android.view.inputmethod.InputContentInfo;
import android.webkit.PermissionRequest;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.FlacStreamMetadata;
import androidx.media3.extractor.TrackOutput;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TaggedDispatcherTest {
  /**
   * Keeps only bytes passed through the ParsableByteArray overload of sampleData, reading n
   * unsigned bytes per call; formats, reader-based data and sample metadata are ignored.
   */
  static class Captions implements TrackOutput {
    final List<Byte> bytes = new ArrayList<>();

    @Override public void format(Format f) {}
    @Override public int sampleData(DataReader in, int n, boolean end, int part) { return 0; }
    @Override public void sampleData(ParsableByteArray data, int n, int part) {
      for (int i = 0; i < n; i++) bytes.add((byte) data.readUnsignedByte());
    }
    @Override public void sampleMetadata(long t, int flags, int n, int off, CryptoData c) {}
  }

  /**
   * Narrows each int to a byte and sets the y2.c0_2 reader's output array c to a single Captions.
   * A dispatcher of the given kind then consumes the bytes at time 1000, and the returned list is
   * whatever reached that output.
   */
  static List<Byte> captions(int kind, int... data) {
    byte[] b = new byte[data.length];
    for (int i = 0; i < b.length; i++) b[i] = (byte) data[i];
    y2.c0_2 reader = new y2.c0_2();
    Captions out = new Captions();
    reader.c = new TrackOutput[] {out};
    new TaggedDispatcher(kind, reader).consume(1000, new ParsableByteArray(b));
    return out.bytes;
  }

  @Test
  public void kind27ReadsSeiOtherKindsBareCcData() {
    List<Byte> cc = Arrays.asList((byte) 0xFC, (byte) 0x94, (byte) 0x20);
    // A SEI message (type 4, ATSC "GA94", user data type 3) wrapping one cc_data triplet.
    int[] sei = {4, 13, 0xB5, 0, 0x31, 'G', 'A', '9', '4', 3, 0x41, 0xFF, 0xFC, 0x94, 0x20, 0x80};
    // Kind 27 finds the triplet inside the SEI wrapper, while kind 0 gets nothing from the same
    // bytes.
    assertEquals(cc, captions(27, sei));
    assertEquals(List.of(), captions(0, sei));
    // The bare input is the five bytes that follow the user data type in the SEI array, without
    // its final 0x80, and kind 0 reads the triplet from them.
    assertEquals(cc, captions(0, 0x41, 0xFF, 0xFC, 0x94, 0x20));
  }

  @Test
  public void collectsFiltersAndBuildsTrackInfos() {
    ImmutableList.Builder<Object> builder = ImmutableList.builder();
    o2.a_2 value = new o2.a_2();
    // accept hands the value straight to the wrapped builder.
    new TaggedDispatcher(0, builder).accept(value);
    assertEquals(List.of(value), builder.build());

    l2.s_2 filter = new l2.s_2();
    l2.y_2 entry = new l2.y_2();
    TaggedDispatcher f = new TaggedDispatcher(0, filter);
    // A null entry comes back as null, yet a dispatcher with no filter throws on the same call, so
    // the filter is used even for a null entry.
    assertNull(f.apply(null));
    assertThrows(NullPointerException.class, () -> new TaggedDispatcher(0, null).apply(null));
    assertSame(entry, f.apply(entry));
    // Setting filter.b to 1024 alone still lets the entry through; apply drops it only once
    // entry.g is set as well.
    filter.b = 1024;
    assertSame(entry, f.apply(entry));
    entry.g = "set";
    assertNull(f.apply(entry));

    DefaultTrackSelector.Parameters selector = DefaultTrackSelector.Parameters.DEFAULT;
    TrackGroup group = new TrackGroup(new Format.Builder().build(), new Format.Builder().build());
    // The group has two tracks but three support values; one info is built per track, so the extra
    // 6 is never read.
    List<?> infos = new TaggedDispatcher(0, selector).b(3, group, new int[] {4, 5, 6}).asList();
    assertEquals(2, infos.size());
    for (int i = 0; i < 2; i++) {
      l1.g info = (l1.g) infos.get(i);
      // Track i gets renderer index 3, the same group and selector, its own index and the support
      // value 4 + i.
      assertEquals(Arrays.asList(3, group, i, selector, 4 + i),
          Arrays.asList(info.rendererIndex, info.group, info.trackIndex, info.selector, info.support));
    }
  }

  @Test
  public void forwardsEventsByKind() {
    List<Object> seen = new ArrayList<>();
    Player.Listener listener = new Player.Listener() {
      @Override public void onMediaMetadataChanged(MediaMetadata m) { seen.add(m); }
      @Override public void onAudioAttributesChanged(AudioAttributes a) { seen.add(a); }
      @Override public void onTrackSelectionParametersChanged(TrackSelectionParameters p) { seen.add(p); }
      @Override public void onCues(CueGroup c) { seen.add(c); }
      @Override public void onCues(List<Cue> c) { seen.add(c); }
      @Override public void onMetadata(Metadata m) { seen.add(m); }
    };
    w0.w_2 player = new w0.w_2();
    player.e = new w0.w_2();
    // player.e.Q holds the metadata that kind 17 is expected to deliver in place of the player
    // itself.
    player.e.Q = new MediaMetadata.Builder().setTitle("current").build();
    List<Object> targets = Arrays.asList(new MediaMetadata.Builder().setTitle("new").build(),
        AudioAttributes.DEFAULT, TrackSelectionParameters.DEFAULT, CueGroup.EMPTY_TIME_ZERO, player,
        new Metadata(), List.of());
    // Kinds 13 to 19 are tried in targets order, and each delivers exactly one callback, so seen
    // should list one value per kind in the same order.
    for (int i = 0; i < 7; i++) new TaggedDispatcher(13 + i, targets.get(i)).invoke(listener);
    // The expected value for kind 17 becomes the metadata, not the player.
    targets.set(4, player.e.Q);
    assertEquals(targets, seen);

    x0.j_2 stats = new x0.j_2();
    PlaybackException error = new PlaybackException("e", null, PlaybackException.ERROR_CODE_UNSPECIFIED);
    // Kind 22 stores the error as stats.playerError.
    new TaggedDispatcher(22, error).invoke(stats);
    DecoderCounters counters = new DecoderCounters();
    counters.droppedBufferCount = 2;
    counters.renderedOutputBufferCount = 3;
    // The two kind-23 calls add up: 2 + 2 dropped gives 4, and 3 + 3 rendered gives 6 played
    // frames.
    new TaggedDispatcher(23, counters).invoke(stats);
    new TaggedDispatcher(23, counters).invoke(stats);
    // The five-argument constructor records the MediaLoadData's data type, 7, as ioErrorType.
    new TaggedDispatcher(null, null, new MediaLoadData(7), new java.io.IOException(), false).invoke(stats);
    // This three-argument dispatcher carries the same counters, yet the totals still read 4 and 6,
    // so it does not add them again; on a null target it throws.
    TaggedDispatcher other = new TaggedDispatcher(null, counters, 1L);
    other.invoke(stats);
    assertThrows(NullPointerException.class, () -> other.invoke(null));
    assertSame(error, stats.playerError);
    assertEquals(Arrays.asList(4, 6, 7), Arrays.asList(stats.droppedFrames, stats.playedFrames, stats.ioErrorType));
  }

  @Test
  public void answersPermissionsAndMapsTimeToSamples() {
    List<Object> answers = new ArrayList<>();
    String[] asked = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
    PermissionRequest request = new PermissionRequest() {
      @Override public Uri getOrigin() { return null; }
      @Override public String[] getResources() { return asked; }
      @Override public void grant(String[] r) { answers.add(r); }
      @Override public void deny() { answers.add("denied"); }
    };
    // grant receives the very array getResources returned; the list check compares arrays by
    // identity.
    new TaggedDispatcher(0, request).d(true);
    new TaggedDispatcher(0, request).d(false);
    assertEquals(Arrays.asList(asked, "denied"), answers);

    FlacStreamMetadata samples =
        new FlacStreamMetadata(0, 0, 0, 0, 48000, 2, 16, 200000, new ArrayList<>(), new ArrayList<>());
    TaggedDispatcher seek = new TaggedDispatcher(0, samples);
    // e maps microseconds to a sample at 48000 Hz: 2500000 × 48000 / 1000000 gives 120000. -1 is
    // raised to 0, and 10000000, which would give 480000, is capped at the last sample, 199999.
    assertEquals(Arrays.asList(120000L, 0L, 199999L),
        Arrays.asList(seek.e(2500000), seek.e(-1), seek.e(10000000)));
  }

  @Test
  public void dispatchesInsetsAndGivesTheOwnersLifecycle() {
    View view = new View(RuntimeEnvironment.getApplication());
    List<Insets> seen = new ArrayList<>();
    ViewCompat.setOnApplyWindowInsetsListener(view, (v, in) -> {
      seen.add(in.getInsets(WindowInsetsCompat.Type.systemBars()));
      return WindowInsetsCompat.CONSUMED;
    });
    Insets bars = Insets.of(0, 24, 0, 48);
    WindowInsetsCompat insets =
        new WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), bars).build();
    // A dispatcher with no target passes the insets to the view's own listener and returns that
    // listener's result, here CONSUMED.
    assertTrue(new TaggedDispatcher(0, null).onApplyWindowInsets(view, insets).isConsumed());
    assertEquals(List.of(bars), seen);

    u0.h_2 lifecycle = new u0.h_2();
    // u0.g is given as a lambda returning lifecycle, and s reads the lifecycle from the owner
    // wrapped in l3.i_2.
    u0.g owner = () -> lifecycle;
    assertSame(lifecycle, new TaggedDispatcher(0, new l3.i_2(owner)).s());
  }

  @Test
  public void commitsInputMethodContent() throws Exception {
    j.w_2 text = new j.w_2(RuntimeEnvironment.getApplication());
    List<ContentInfo> got = new ArrayList<>();
    // Accepts image types and records each payload; returning null reports all the content as
    // taken.
    text.setOnReceiveContentListener(new String[] {"image/*"}, (v, c) -> {
      got.add(c);
      return null;
    });
    Uri content = Uri.parse("content://p/1"), link = Uri.parse("https://l/1");
    InputContentInfo info =
        new InputContentInfo(content, new ClipDescription("img", new String[] {"image/png"}), link);
    InputContentInfoCompat committed = InputContentInfoCompat.wrap(info);
    TaggedDispatcher dispatcher = new TaggedDispatcher(0, text);
    Bundle extras = new Bundle();
    extras.putString("k", "v");

    // Flag 1 is the read-URI-permission grant flag, so the permission is requested before the
    // content is passed on.
    assertTrue(dispatcher.onCommitContent(committed, 1, extras));
    ContentInfo payload = got.get(0);
    assertEquals(ContentInfo.SOURCE_INPUT_METHOD, payload.getSource());
    assertEquals(content, payload.getClip().getItemAt(0).getUri());
    assertEquals(link, payload.getLinkUri());
    assertEquals("v", payload.getExtras().getString("k"));
    // The payload carries the InputContentInfo under this key in a copy of the extras; the
    // caller's bundle is left without it.
    String key = "androidx.core.view.extra.INPUT_CONTENT_INFO";
    assertSame(info, payload.getExtras().getParcelable(key));
    assertFalse(extras.containsKey(key));

    // The system refuses the permission: nothing is committed; without flag 1 none is asked for.
    Class<?> token = Class.forName("com.android.internal.inputmethod.IInputContentUriToken");
    // Every call on the URI token throws SecurityException, so requesting the permission fails.
    ReflectionHelpers.setField(info, "mUriToken", Proxy.newProxyInstance(token.getClassLoader(),
        new Class<?>[] {token}, (p, m, a) -> { throw new SecurityException(); }));
    // The refusal returns false before the listener is reached, so got still holds a single
    // payload.
    assertFalse(dispatcher.onCommitContent(committed, 1, null));
    assertEquals(1, got.size());
    // With flag 0 no permission is requested, the throwing token is never used, and the commit
    // succeeds.
    assertTrue(dispatcher.onCommitContent(committed, 0, null));

    // An EditText's own handling leaves content from an input method untaken.
    text.setOnReceiveContentListener(null, null);
    assertFalse(dispatcher.onCommitContent(committed, 0, null));
  }
}
