/*
 * Robolectric tests for the NativePlayer plugin. Each test calls it through a WebPage bridge and
 * plays streams from a local HlsServer. The plugin's state, progress, tracks and error events come
 * back under the four listener ids made in setUp, and the helpers here read them. Time moves on
 * the fake main-looper clock, in 10 ms steps through until and waitFor. setUp registers a fake AAC
 * decoder before any playback. tearDown destroys the activity unless a test already did.
 */
package com.midara.tv;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerPluginTest {
  /**
   * Plugin id passed to every call and listener.
   */
  private static final String NP = "NativePlayer";
  private HlsServer hls;
  private WebPage page;
  /**
   * Callback ids returned by listen. Each event of that listener is recorded as an answer under
   * its id and read back through events().
   */
  private String state, progress, tracks, error;

  @Before public void setUp() throws Exception {
    // The device's AAC decoder (Robolectric has none): it turns each access unit into silence.
    MediaFormat format = new MediaFormat();
    // The AAC MIME type in this format is what lets a lookup for an AAC decoder match the codec
    // registered below.
    format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
    CodecProfileLevel lc = new CodecProfileLevel();
    lc.profile = CodecProfileLevel.AACObjectLC;
    // Registers a decoder-only codec named "fake.aac" with the AAC LC profile, so the device's
    // codec list offers it for AAC-LC audio.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.aac").setCapabilities(
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
            .setProfileLevels(new CodecProfileLevel[] {lc}).build()).build());
    // Both buffers are 65536 bytes. Each call consumes the whole input by moving its position to
    // the limit, then writes up to 4096 zero bytes: with 65536 bytes free it writes 4096, with
    // 1000 free it writes 1000.
    ShadowMediaCodec.addDecoder("fake.aac", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
      in.position(in.limit());
      out.put(new byte[Math.min(out.remaining(), 4096)]);
    }));
    hls = new HlsServer();
    page = new WebPage();
    // Listeners are added before any call so no early event is missed. On a fresh WebPage they
    // take callback ids "1" to "4".
    state = page.listen(NP, "state");
    progress = page.listen(NP, "progress");
    tracks = page.listen(NP, "tracks");
    error = page.listen(NP, "error");
  }

  @After public void tearDown() {
    // backgroundPausesVodNotLiveLiveRecoversDestroyReleases destroys the activity itself, so the
    // check skips a second stop and destroy.
    if (!page.activity.isDestroyed()) page.controller.pause().stop().destroy();
    hls.close();
  }

  private List<JSONObject> events(String id) {
    List<JSONObject> data = new ArrayList<>();
    // optJSONObject yields null for an answer without a "data" object, so the list can hold nulls.
    for (JSONObject answer : page.answers(id)) data.add(answer.optJSONObject("data"));
    return data;
  }

  private JSONObject last(String id) {
    List<JSONObject> all = events(id);
    // An empty object when nothing arrived yet lets callers use opt* defaults instead of failing
    // on an index.
    return all.isEmpty() ? new JSONObject() : all.get(all.size() - 1);
  }

  /** The state events so far, e.g. "buffering ready playing reconnecting1 ". */
  private String states() {
    StringBuilder s = new StringBuilder();
    // The attempt number is glued to the state: "reconnecting" with attempt 1 becomes
    // "reconnecting1". A state without one gets "" from optString.
    for (JSONObject e : events(state)) s.append(e.optString("state")).append(e.optString("attempt")).append(' ');
    return s.toString();
  }

  private int count(String word) {
    // Matches whole words only, so "reconnecting1" is not counted inside "reconnecting12". split
    // drops the trailing empty piece.
    return Collections.frequency(List.of(states().split(" ")), word);
  }

  /** Waits (fake clock in 10 ms steps), returning the fake time it was seen at. */
  private static long until(BooleanSupplier done) throws InterruptedException {
    // The wall timeout is 60 s. The returned uptimeMillis is the fake clock, so the gap between
    // two calls measures a fake delay to within the 10 ms step.
    WebPage.waitFor(done, 60_000);
    return SystemClock.uptimeMillis();
  }

  private JSONObject ok(String method, String options) throws Exception {
    JSONObject answer = page.call(NP, method, options);
    // The whole answer is the failure message, so an error's text shows in the report.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.optJSONObject("data");
  }

  private void play(String url, String more) throws Exception {
    // more is appended after the url field, so it must start with a comma or be "". The url is
    // inserted unescaped.
    ok("play", "{\"url\":\"" + url + "\"" + more + "}");
  }

  /** The position the next progress event gives. */
  private double position() throws Exception {
    // The count is taken before waiting so that a progress event that already arrived is not
    // returned.
    int n = events(progress).size();
    until(() -> events(progress).size() > n);
    return last(progress).getDouble("position");
  }

  private PlayerView view() {
    // Relies on the PlayerView being the first child of the WebView's parent.
    return (PlayerView) ((ViewGroup) page.activity.getBridge().getWebView().getParent()).getChildAt(0);
  }

  private boolean screenOn() {
    // The screen stays on only while FLAG_KEEP_SCREEN_ON is set on the window.
    return (page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test public void playNeedsUrlSendsHeadersStartsAtStartSecAndReportsEvents() throws Exception {
    // A missing url and an empty one both give the same error.
    for (String options : new String[] {"{}", "{\"url\":\"\"}"}) {
      assertEquals("url required", page.call(NP, "play", options).getJSONObject("error").getString("message"));
    }
    assertEquals(View.GONE, view().getVisibility());
    play(hls.url("/master.m3u8"), ",\"userAgent\":\"TV\",\"headers\":{\"X-Token\":\"t1\"},\"startSec\":4");
    assertEquals(View.VISIBLE, view().getVisibility());
    until(() -> states().contains("playing"));
    // startsWith also checks the order of the first three states.
    assertTrue(states(), states().startsWith("buffering ready playing "));
    assertTrue(hls.requests.toString(), hls.requests.contains("/master.m3u8 TV t1"));
    assertTrue(hls.requests.contains("/a.aac TV t1"));
    // Progress: duration 0 until known, then every 500 ms of the clock.
    assertEquals(0, events(progress).get(0).getDouble("duration"), 0);
    double at = position();
    JSONObject p = last(progress);
    assertTrue(p.toString(), at >= 4 && at < 5 && p.getDouble("buffered") >= at && p.getBoolean("playing"));
    assertEquals(8, p.getDouble("duration"), 0.1);
    int n = events(progress).size();
    // One second of fake clock at one progress event per 500 ms gives exactly two more.
    ShadowLooper.idleMainLooper(1000, MILLISECONDS);
    assertEquals(n + 2, events(progress).size());
    assertEquals("English", last(tracks).getJSONArray("audio").getJSONObject(0).getString("label"));
    // Without a userAgent the default one is sent; "output=m3u8" alone makes the URL HLS.
    hls.requests.clear();
    play(hls.url("/stream?output=m3u8"), "");
    until(() -> count("playing") == 2);
    // Each request is recorded as path, user agent and X-Token value. The token reads "null" here
    // because this play sends no headers.
    assertTrue(hls.requests.toString(), hls.requests.contains("/stream MidaRa/1.0 (Linux; Android) ExoPlayer null"));
    // ".mpd" makes the URL DASH.
    hls.put("/v.mpd", "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT2S\">"
        + "<Period duration=\"PT2S\"/></MPD>");
    play(hls.url("/v.mpd"), "");
    until(() -> states().contains("ended"));
  }

  @Test public void getTracksListsAudioAndTextAndSelectTrackSwitchesThem() throws Exception {
    // Before any play the data object is empty.
    assertEquals(0, ok("getTracks", "{}").length());
    play(hls.url("/master.m3u8"), "");
    until(() -> states().contains("playing"));
    JSONObject t = ok("getTracks", "{}");
    // Text tracks report channels as -1.
    assertEquals("[{\"group\":0,\"track\":0,\"language\":\"en\",\"label\":\"English\",\"selected\":true,\"channels\":2},"
        + "{\"group\":1,\"track\":0,\"language\":\"de\",\"label\":\"Deutsch\",\"selected\":false,\"channels\":2}]",
        t.getJSONArray("audio").toString());
    assertEquals("[{\"group\":0,\"track\":0,\"language\":\"en\",\"label\":\"Subs\",\"selected\":true,\"channels\":-1}]",
        t.getJSONArray("text").toString());
    ok("selectTrack", "{\"type\":\"audio\",\"group\":1,\"track\":0}");
    until(() -> selected("audio", 1) && !selected("audio", 0));
    // Group -1 turns text off, so no text group stays selected.
    ok("selectTrack", "{\"type\":\"text\",\"group\":-1}");
    until(() -> !selected("text", 0));
    // The German track plays on.
    double at = position();
    // Position moving on by more than 0.5 s shows the German track keeps playing.
    until(() -> last(progress).optDouble("position") > at + 0.5);
    assertTrue(states().endsWith("playing "));
  }

  private boolean selected(String type, int group) {
    JSONArray list = last(tracks).optJSONArray(type);
    for (int i = 0; list != null && i < list.length(); i++) {
      JSONObject o = list.optJSONObject(i);
      if (o.optInt("group") == group && o.optBoolean("selected")) return true;
    }
    return false;
  }

  @Test public void pauseResumeSeekSeekByAndStop() throws Exception {
    play(hls.url("/master.m3u8"), "");
    until(() -> states().contains("playing") && screenOn());
    ok("pause", "{}");
    until(() -> states().endsWith("paused ") && !screenOn());
    ok("seek", "{\"sec\":6}");
    // Seek to 6 s, then seekBy -2.5 gives 3.5, then seekBy -10 from 3.5 stops at 0 rather than
    // going negative.
    assertEquals(6, position(), 0);
    ok("seekBy", "{\"sec\":-2.5}");
    assertEquals(3.5, position(), 0);
    ok("seekBy", "{\"sec\":-10}");
    assertEquals(0, position(), 0);
    ok("resume", "{}");
    until(() -> states().endsWith("playing ") && screenOn());
    ok("stop", "{}");
    assertEquals(View.GONE, view().getVisibility());
    assertFalse(screenOn());
    int n = events(progress).size();
    // Two fake seconds after stop bring no progress, so the progress timer ended with playback.
    ShadowLooper.idleMainLooper(2, SECONDS);
    assertEquals(n, events(progress).size());
  }

  @Test public void setResizeSetVolumeSetBrightnessAndGetLevels() throws Exception {
    String[] modes = {"fill", "zoom", "fit"};
    int[] resize = {AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        AspectRatioFrameLayout.RESIZE_MODE_FIT};
    for (int i = 0; i < 3; i++) {
      ok("setResize", "{\"mode\":\"" + modes[i] + "\"}");
      assertEquals(resize[i], view().getResizeMode());
    }
    JSONObject levels = ok("setVolume", "{\"level\":0.4}");
    // Volume is checked to within 0.04. Levels above 1 clamp to 1 and below 0 clamp to 0.
    assertEquals(0.4, levels.getDouble("volume"), 0.04);
    assertFalse(levels.getBoolean("muted"));
    assertEquals(1, ok("setVolume", "{\"level\":3}").getDouble("volume"), 0);
    assertEquals(0, ok("setVolume", "{\"level\":-1}").getDouble("volume"), 0);
    assertTrue(ok("setVolume", "{\"mute\":true}").getBoolean("muted"));
    assertFalse(ok("setVolume", "{\"mute\":false}").getBoolean("muted"));
    assertEquals(0.5, ok("setBrightness", "{\"level\":0.5}").getDouble("brightness"), 0);
    assertEquals(0.5, ok("getLevels", "{}").getDouble("brightness"), 0);
    // A brightness of 0 comes back as 0.02, 7 clamps to 1, and any negative level gives -1, which
    // getLevels then reports too.
    assertEquals(0.02, ok("setBrightness", "{\"level\":0}").getDouble("brightness"), 1e-6);
    assertEquals(1, ok("setBrightness", "{\"level\":7}").getDouble("brightness"), 0);
    assertEquals(-1, ok("setBrightness", "{\"level\":-0.5}").getDouble("brightness"), 0);
    assertEquals(-1, ok("getLevels", "{}").getDouble("brightness"), 0);
  }

  @Test public void hardwareIdIsAndroidIdOrEmpty() throws Exception {
    Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
    assertEquals("a1b2", ok("hardwareId", "{}").getString("id"));
    // With no ANDROID_ID set, hardwareId answers "".
    Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
    assertEquals("", ok("hardwareId", "{}").getString("id"));
  }

  @Test public void transportErrorsReconnectWithBackoffOtherErrorsAreReported() throws Exception {
    play(HlsServer.closedUrl(), "");
    // The backoff doubles from 1000 ms and stops growing at 8000 ms, over five attempts.
    long[] delays = {1000, 2000, 4000, 8000, 8000};
    for (int i = 1; i <= 5; i++) {
      String attempt = "reconnecting" + i;
      // The first play gives one buffering state and each retry adds one, so attempt i ends with i
      // + 1.
      int restarts = i + 1;
      long seen = until(() -> count(attempt) == 1);
      // For i = 3: 3980 ms after reconnecting3 there are still 3 buffering states, and the fourth
      // comes 4000 ms after it, give or take 20 ms.
      ShadowLooper.idleMainLooper(delays[i - 1] - 20, MILLISECONDS);
      assertEquals(restarts - 1, count("buffering"));
      assertEquals(delays[i - 1], until(() -> count("buffering") == restarts) - seen, 20);
    }
    // After the fifth attempt an error with code 2001 is sent and no sixth attempt follows.
    until(() -> !events(error).isEmpty());
    JSONObject e = events(error).get(0);
    assertEquals(2001, e.getInt("code"));
    assertEquals("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", e.getString("name"));
    assertFalse(e.getString("message").isEmpty());
    assertFalse(states().contains("reconnecting6"));
    // Not a transport error: reported at once, even live.
    play(hls.url("/missing.m3u8"), ",\"live\":true");
    until(() -> events(error).size() == 2);
    assertEquals(2004, last(error).getInt("code"));
    assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", last(error).getString("name"));
    // The bad HTTP status added no reconnect, so reconnecting1 still occurs once.
    assertEquals(1, count("reconnecting1"));
    // A live stream reconnects on a malformed container; stop drops the pending retry.
    play(hls.url("/junk.m3u8"), ",\"live\":true");
    until(() -> count("reconnecting1") == 2);
    ok("stop", "{}");
    String before = states();
    // After stop, three fake seconds bring no new state or error, so the pending retry never ran.
    ShadowLooper.idleMainLooper(3, SECONDS);
    assertEquals(before, states());
    assertEquals(2, events(error).size());
    // A network error mid-way through a video reconnects where it was.
    play(hls.url("/master.m3u8"), ",\"startSec\":4");
    until(() -> count("playing") == 1);
    // While hls.down is set, the seek to 2 s gives a third reconnecting1. Once it is cleared,
    // playback returns at 2 s or later.
    hls.down = true;
    ok("seek", "{\"sec\":2}");
    until(() -> count("reconnecting1") == 3);
    hls.down = false;
    until(() -> count("playing") == 2);
    assertTrue(position() >= 2);
  }

  @Test public void backgroundPausesVodNotLiveLiveRecoversDestroyReleases() throws Exception {
    play(hls.url("/master.m3u8"), "");
    until(() -> states().contains("playing"));
    // Pausing the activity controller stands for the app going to the background, which pauses
    // video on demand.
    page.controller.pause();
    until(() -> states().endsWith("paused "));
    page.controller.resume();
    play(hls.url("/live.m3u8"), ",\"live\":true");
    until(() -> count("playing") == 2);
    int paused = count("paused");
    page.controller.pause();
    // 200 ms after going to the background, the live stream has no new paused state and still has
    // playWhenReady.
    ShadowLooper.idleMainLooper(200, MILLISECONDS);
    assertEquals(paused, count("paused"));
    ExoPlayer player = (ExoPlayer) view().getPlayer();
    assertTrue(player.getPlayWhenReady());
    // Fallen behind the live window, it goes to the live edge without a reconnect or an error.
    int idle = count("idle");
    hls.put("/live.m3u8", HlsServer.playlist(9, false));
    // The test waits for a new idle followed by playing, with no reconnect or error.
    until(() -> count("idle") > idle && states().endsWith("playing "));
    assertEquals(0, count("reconnecting1"));
    assertTrue(events(error).isEmpty());
    // The live stream ends: it is reopened, and once ready a later end starts again from attempt 1.
    hls.put("/live.m3u8", HlsServer.playlist(9, true));
    ok("seek", "{\"sec\":7}");
    until(() -> count("reconnecting1") == 1);
    // Playing after the reopen resets the attempt count, so the next end is attempt 1 again rather
    // than 2.
    until(() -> states().matches(".*reconnecting1 .*playing $"));
    ok("seek", "{\"sec\":7}");
    until(() -> count("reconnecting1") == 2);
    assertEquals(0, count("reconnecting2"));
    // Destroying the activity releases the player, and afterwards no progress events arrive.
    page.controller.stop().destroy();
    assertTrue(player.isReleased());
    int n = events(progress).size();
    ShadowLooper.idleMainLooper(2, SECONDS);
    assertEquals(n, events(progress).size());
  }
}
