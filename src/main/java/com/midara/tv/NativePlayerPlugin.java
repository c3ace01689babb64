/*
 * Plays a video stream natively with ExoPlayer behind a transparent WebView and exposes control
 * calls to the web layer. play stores the stream settings, builds the player on first use and
 * starts a 500 ms progress loop; stop clears the stream and the loop. Player listener callbacks
 * report state, tracks and errors, and on network failures or a live stream ending they call
 * reconnect. reconnect waits longer after each attempt and then rebuilds the media source from the
 * stored URL, agent, headers and live flag. Most view and player work is sent to the UI thread,
 * and attachView has to run before ensurePlayer because the player is bound to the view.
 */
package com.midara.tv;

import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Native video player on Media3/ExoPlayer, drawn behind the transparent WebView.
 *
 * Calls: load/play/stop/pause/resume/seek/seekBy/setResize/setVolume/setBrightness/
 * getLevels/selectTrack/getTracks/hardwareId. Emits "state", "progress", "tracks"
 * and "error" events.
 */
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

  /**
   * Main-looper handler that runs the progress loop and the delayed reconnects; handleOnDestroy
   * clears everything queued on it.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Created once by ensurePlayer and reused for every stream; it is null again only after
   * handleOnDestroy.
   */
  private ExoPlayer player;

  /**
   * URL of the current stream, kept so a reconnect can rebuild the same source; stopOnUi sets it
   * to null, so a reconnect that was already queued does nothing.
   */
  private String currentUrl;
  /**
   * User agent passed to play; when it is null, startMedia uses its built-in default.
   */
  private String currentUa;
  /**
   * Headers sent with every request of the current stream; play replaces the whole map, so headers
   * from an earlier stream are never kept.
   */
  private Map<String, String> currentHeaders = new HashMap<>();
  /**
   * Decides whether playback continues when the app pauses, whether the item gets a live offset,
   * whether a malformed container reconnects, and whether a reconnect restarts from position 0.
   */
  private boolean currentLive;
  /**
   * Count of reconnect attempts since playback was last ready; it sets the backoff delay and caps
   * error-driven reconnects at 5.
   */
  private int retries = 0;

  /** Inserts the player view behind the transparent WebView. */
  private void attachView() {
    // Clears the WebView, its parent and the window background so the video drawn underneath shows
    // through; the decor view stays black to fill any area the video leaves empty.
    final WebView webView = getBridge().getWebView();
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.getSettings().setTextZoom(100);
    ViewGroup wvParent = (ViewGroup) webView.getParent();
    wvParent.setBackgroundColor(Color.TRANSPARENT);
    getActivity().getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    // The built-in controller is off and the view cannot take focus, so all controls and key focus
    // stay in the web layer.
    view = new PlayerView(getContext());
    view.setUseController(false);
    view.setShutterBackgroundColor(Color.BLACK);
    view.setBackgroundColor(Color.BLACK);
    view.setKeepContentOnPlayerReset(false);
    view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    view.setFocusable(false);
    // Hidden until play makes it visible, and hidden again by stopOnUi.
    view.setVisibility(View.GONE);
    // Index 0 puts the player first among the parent's children, so the WebView is drawn on top of
    // it.
    wvParent.addView(view, 0, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
  }

  /**
   * Assigned only by attachView; ensurePlayer, play and setResize use it without a null check.
   */
  private PlayerView view;

  /**
   * Non-live content pauses when the activity pauses, while live playback keeps going.
   */
  @Override
  public void handleOnPause() {
    if (player == null) return;
    // Live feeds mustn't stop playing in background.
    if (!currentLive) player.pause();
  }

  /**
   * Builds the view once when the plugin loads, on the UI thread, with this plugin and an action
   * code.
   */
  @Override
  public void load() {
    // View changes have to happen on the UI thread.
    getActivity().runOnUiThread(new PlayerActionRunnable(this, 4));
  }

  /**
   * Static entry point that takes the plugin as a parameter and builds its view.
   */
  static void attachViewOnUi(NativePlayerPlugin plugin) {
    plugin.attachView();
  }

  // MARK: - Player setup

  private void ensurePlayer() {
    // Runs only once; later calls keep the existing player, its buffer settings and its single
    // listener.
    if (player != null) return;
    // With decoder fallback on, the player can switch to another decoder when the first one fails
    // to start.
    DefaultRenderersFactory ri = new DefaultRenderersFactory(getContext());
    ri.setEnableDecoderFallback(true);
    // Prefer extension decoders over the platform ones when present.
    ri.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

    // Playback starts after 1 s of buffer and resumes after 2 s once a rebuffer happens, while
    // loading aims to keep between 15 s and 50 s buffered.
    DefaultLoadControl control = new DefaultLoadControl.Builder()
        .setBufferDurationsMs(15_000, 50_000, 1_000, 2_000) // min, max, for playback, after rebuffer
        .setPrioritizeTimeOverSizeThresholds(true)
        .build();

    player = new ExoPlayer.Builder(getContext(), ri)
        .setLoadControl(control)
        .build();
    // Movie audio attributes, audio focus handled by the player.
    player.setAudioAttributes(
        new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
        /* handleAudioFocus= */ true);
    // Needs view to be set already, which means attachView must have run first.
    view.setPlayer(player);

    player.addListener(new Player.Listener() {
      // Sends a "state" event with a coarse state name and the playing flag for every
      // playback-state change.
      @Override public void onPlaybackStateChanged(int state) {
        JSObject d = new JSObject();
        // Any state other than buffering, ready and ended is reported as "idle".
        d.put("state",
            state == Player.STATE_BUFFERING ? "buffering" :
            state == Player.STATE_READY ? "ready" :
            state == Player.STATE_ENDED ? "ended" : "idle");
        d.put("playing", player.isPlaying());
        notifyListeners("state", d);
        // Reaching ready clears the backoff, so a later failure waits 1 s again for its first
        // retry.
        if (state == Player.STATE_READY) retries = 0;                 // playing → reset backoff
        // A live stream should not end, so reaching the end starts a reconnect; this path does not
        // check the retry cap.
        if (state == Player.STATE_ENDED && currentLive) reconnect();
      }
      @Override public void onIsPlayingChanged(boolean playing) {
        // Keep the screen on while playing.
        JSObject d = new JSObject();
        d.put("state", playing ? "playing" : "paused");
        d.put("playing", playing);
        notifyListeners("state", d);
        // Window flags must be changed on the UI thread, so the change is posted there.
        Runnable keepScreenOn = () -> {
          if (playing) {
            getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          } else {
            getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          }
        };
        getActivity().runOnUiThread(keepScreenOn);
      }
      @Override public void onTracksChanged(Tracks tracks) {
        notifyListeners("tracks", describeTracks());
      }
      // A behind-live-window error jumps back to the live position and prepares again without a
      // reconnect and without counting a retry.
      @Override public void onPlayerError(PlaybackException error) {
        // Seek to the default position after BEHIND_LIVE_WINDOW to catch up.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
          player.seekToDefaultPosition();
          player.prepare();
          return;
        }
        // Transport errors reconnect; live streams also reconnect on a malformed
        // container. Either way only up to 5 attempts.
        boolean transport = false;
        // Only three I/O codes count as transport failures; every other code is treated as fatal
        // unless the live-container rule below applies.
        switch (error.errorCode) {
          case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
          case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
          case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
            transport = true;
            break;
        }
        // This is true for any transport error, and for a malformed container only when the stream
        // is live; for example a live stream with error 3001 and 2 retries so far reconnects,
        // while the same error on non-live content is reported.
        boolean shouldReconnect = (transport || currentLive)
            && (transport || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED);
        // A reconnect that is not allowed, or a sixth failure once 5 retries are used, becomes an
        // "error" event with the code, its readable name and the message.
        if (!(shouldReconnect && retries < 5)) {
          JSObject d = new JSObject();
          d.put("code", error.errorCode);
          d.put("name", errorCodeName(error.errorCode));
          d.put("message", error.getMessage());
          notifyListeners("error", d);
          return;
        }
        // retries is incremented inside reconnect, which is how this path moves closer to the cap.
        reconnect();
      }
    });
  }

  /**
   * Builds a fresh data source and media source for each start, so a reconnect picks up the
   * current user agent, headers and live flag.
   */
  private void startMedia(String url, long startMs) {
    String ua = currentUa != null ? currentUa
        : "MidaRa/1.0 (Linux; Android) ExoPlayer";

    // Caller-supplied headers are sent with every request of this stream.
    DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
        .setUserAgent(ua)
        .setConnectTimeoutMs(10_000)
        .setReadTimeoutMs(15_000)
        .setAllowCrossProtocolRedirects(true);
    // These headers apply to every request the factory makes, including playlist, manifest and
    // segment requests.
    dataSourceFactory.setDefaultRequestProperties(currentHeaders);

    DefaultMediaSourceFactory msf =
        new DefaultMediaSourceFactory(dataSourceFactory, new DefaultExtractorsFactory());

    Uri uri = Uri.parse(url);
    // The stream type is guessed from substrings of the lower-cased URL; for example
    // "…/Live.M3U8?tok=1" is treated as HLS, and when nothing matches the mime stays null and the
    // factory detects the format itself.
    String lower = url.toLowerCase();
    String mime = null;
    if (lower.contains(".m3u8") || lower.contains("output=m3u8") || lower.contains("type=m3u8")) {
      mime = MimeTypes.APPLICATION_M3U8;
    } else if (lower.contains(".mpd")) {
      mime = MimeTypes.APPLICATION_MPD;
    }

    MediaItem.Builder itemBuilder = new MediaItem.Builder().setUri(uri).setMimeType(mime);
    if (currentLive) {
      // Live streams target 8 s behind the live edge.
      itemBuilder.setLiveConfiguration(
          new MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(8000).build());
    }

    // Stopping and clearing first ensures the old item never plays alongside the new one.
    player.stop();           // clear previous
    player.clearMediaItems();
    MediaSource source = msf.createMediaSource(itemBuilder.build());
    // Live reconnects pass 0, which an unprepared live source takes as its live edge. Other
    // reconnects pass the position playback had reached.
    player.setMediaSource(source, startMs);
    // setPlayWhenReady(true) makes playback start as soon as enough is buffered, including after a
    // reconnect that found the player paused.
    player.prepare();
    player.setPlayWhenReady(true);
  }

  // MARK: - Reconnect (exponential backoff)

  private void reconnect() {
    // retries is incremented before the delay is computed: attempts 1 to 4 wait 1 s, 2 s, 4 s and
    // 8 s, and every later attempt waits 500 ms × 16 = 8 s.
    long delay = Math.min(8000, 500L * (1L << Math.min(++retries, 4)));
    JSObject d = new JSObject();
    d.put("state", "reconnecting");
    d.put("attempt", retries);
    notifyListeners("state", d);
    // The delayed rebuild runs on the main looper and uses the action code for a reconnect.
    main.postDelayed(new PlayerActionRunnable(this, 2), delay);
  }

  /**
   * Static entry point that restarts the stored URL, either at 0 for live streams or at the
   * position reached so far for other content.
   */
  static void reconnectOnUi(NativePlayerPlugin plugin) {
    String url = plugin.currentUrl;
    // When stop has cleared the URL in the meantime, this does nothing.
    if (url != null) plugin.startMedia(url, plugin.currentLive ? 0 : plugin.player.getCurrentPosition());
  }

  /**
   * Sends position, duration, buffered position and playing state in seconds; an unknown duration,
   * which live streams often have, is reported as 0.
   */
  private final Runnable progressTick = new Runnable() {
    @Override public void run() {
      if (player != null) {
        JSObject d = new JSObject();
        d.put("position", player.getCurrentPosition() / 1000.0);
        long dur = player.getDuration();
        d.put("duration", dur == C.TIME_UNSET ? 0 : dur / 1000.0);
        d.put("buffered", player.getBufferedPosition() / 1000.0);
        d.put("playing", player.isPlaying());
        notifyListeners("progress", d);
      }
      // The loop re-posts itself even while the player is null, so only stopOnUi and
      // handleOnDestroy end it.
      main.postDelayed(this, 500);
    }
  };

  // MARK: - Track control

  private JSObject describeTracks() {
    // Lists the audio and text tracks of the current media, grouped by type, for the "tracks"
    // event and for getTracks.
    JSArray audio = new JSArray();
    JSArray text = new JSArray();
    int a = 0, t = 0;
    for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
      int type = group.getType();
      if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT) continue;
      // Group indices are counted separately for audio and for text, in the same order that
      // selectTrack walks, so a group number reported here selects the same group there.
      int groupIdx = type == C.TRACK_TYPE_AUDIO ? a++ : t++;
      for (int i = 0; i < group.length; i++) {
        Format f = group.getTrackFormat(i);
        JSObject o = new JSObject();
        o.put("group", groupIdx);
        o.put("track", i);
        o.put("language", f.language);
        o.put("label", f.label);
        o.put("selected", group.isTrackSelected(i));
        o.put("channels", f.channelCount);
        (type == C.TRACK_TYPE_AUDIO ? audio : text).put(o);
      }
    }
    JSObject r = new JSObject();
    r.put("audio", audio);
    r.put("text", text);
    return r;
  }

  // MARK: - Plugin-facing API (UI-thread dispatch + immediate resolve)

  /** Runs a quick action on the UI thread, then resolves the call. */
  private void ui(PluginCall call, Runnable work) {
    // Resolves with no payload and only after the work has run on the UI thread, so the caller
    // knows the change has been applied.
    getActivity().runOnUiThread(() -> { work.run(); call.resolve(); });
  }

  /**
   * Saves the stream settings on the calling thread, then builds the player, shows the view and
   * starts the media on the UI thread, and resolves after that.
   */
  @PluginMethod public void play(PluginCall call) {
    String url = call.getString("url", null);
    if (url == null || url.isEmpty()) { call.reject("url required"); return; }
    currentUrl = url;
    // A missing "live" key counts as false.
    currentLive = Boolean.TRUE.equals(call.getBoolean("live", false));
    currentUa = call.getString("userAgent", null);
    // A new map each time, so headers from the previous stream never leak into this one.
    currentHeaders = new HashMap<>();
    JSObject headers = call.getObject("headers", null);
    if (headers != null) {
      Iterator<String> keys = headers.keys();
      while (keys.hasNext()) {
        String k = keys.next();
        currentHeaders.put(k, headers.getString(k));
      }
    }
    // Seconds become milliseconds with the fraction truncated; for example 12.75 s gives 12750 ms
    // and a missing value gives 0.
    long startMs = (long) (call.getDouble("startSec", 0.0) * 1000);
    retries = 0;
    getActivity().runOnUiThread(() -> {
      ensurePlayer();
      view.setVisibility(View.VISIBLE);
      startMedia(url, startMs);
      // Removing the loop before posting it keeps only one progress loop running when play is
      // called again.
      main.removeCallbacks(progressTick);
      main.post(progressTick);
      call.resolve();
    });
  }

  /**
   * Resolves once the stop action has run on the UI thread.
   */
  @PluginMethod public void stop(PluginCall call) { ui(call, new PlayerActionRunnable(this, 1)); }

  /**
   * Stops the progress loop, clears the stored URL so that queued reconnects do nothing, empties
   * the player, hides the view and lets the screen turn off.
   */
  static void stopOnUi(NativePlayerPlugin plugin) {
    plugin.main.removeCallbacks(plugin.progressTick);
    plugin.currentUrl = null;
    if (plugin.player != null) { plugin.player.stop(); plugin.player.clearMediaItems(); }
    if (plugin.view != null) plugin.view.setVisibility(View.GONE);
    plugin.getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @PluginMethod public void pause(PluginCall call) { ui(call, new PlayerActionRunnable(this, 3)); }
  @PluginMethod public void resume(PluginCall call) { ui(call, new PlayerActionRunnable(this, 0)); }

  /**
   * Like most UI actions here, these do nothing when no player exists yet.
   */
  static void pauseOnUi(NativePlayerPlugin plugin) { if (plugin.player != null) plugin.player.pause(); }
  static void resumeOnUi(NativePlayerPlugin plugin) { if (plugin.player != null) plugin.player.play(); }

  @PluginMethod public void seek(PluginCall call) {
    double sec = call.getDouble("sec", 0.0);
    ui(call, new PlayerValueRunnable(this, sec, 1));
  }

  /**
   * Takes an absolute position in seconds and truncates it to milliseconds.
   */
  static void seekOnUi(NativePlayerPlugin plugin, double sec) {
    if (plugin.player != null) plugin.player.seekTo((long) (sec * 1000));
  }

  @PluginMethod public void seekBy(PluginCall call) {
    double sec = call.getDouble("sec", 0.0);
    ui(call, new PlayerValueRunnable(this, sec, 0));
  }

  static void seekByOnUi(NativePlayerPlugin plugin, double sec) {
    if (plugin.player == null) return;
    // The target is clamped at 0 only at the low end; for example at 5 s with sec = -10 the target
    // is max(0, -5000) = 0.
    long target = Math.max(0, plugin.player.getCurrentPosition() + (long) (sec * 1000));
    plugin.player.seekTo(target);
  }

  /**
   * Only "fill" and "zoom" are recognised; any other value, or a missing one, falls back to fit.
   */
  @PluginMethod public void setResize(PluginCall call) {
    String mode = call.getString("mode", "fit");
    ui(call, () -> view.setResizeMode(
        "fill".equals(mode) ? AspectRatioFrameLayout.RESIZE_MODE_FILL :
        "zoom".equals(mode) ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM :
        AspectRatioFrameLayout.RESIZE_MODE_FIT));
  }

  /** Window backlight only. */
  @PluginMethod public void setBrightness(PluginCall call) {
    // Null comes back when the level is missing, which resets brightness to the system setting;
    // for example 0.01 becomes 0.02 and 1.5 becomes 1.0.
    Double level = call.getDouble("level", null);
    getActivity().runOnUiThread(() -> {
      Window win = getActivity().getWindow();
      WindowManager.LayoutParams lp = win.getAttributes();
      // brightness < 0 = follow system, non-negative = this window only,
      // overriding the system (clamped to 0.02..1).
      lp.screenBrightness = (level == null || level < 0)
          ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
          : (float) Math.max(0.02, Math.min(1.0, level));
      // The call resolves with the brightness that was actually stored, after any clamping.
      win.setAttributes(lp);
      JSObject r = new JSObject();
      r.put("brightness", lp.screenBrightness);
      call.resolve(r);
    });
  }

  /** Audio (and optionally text) track selection, by description index (getTracks order). */
  @PluginMethod public void selectTrack(PluginCall call) {
    // Any type other than "text" is treated as audio.
    String type = call.getString("type", "audio");
    int group = call.getInt("group", -1);
    int track = call.getInt("track", 0);
    int trackType = "text".equals(type) ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
    ui(call, () -> {
      if (player == null) return;
      // A negative group, which is also the default, turns the whole track type off.
      if (group < 0) {
        // Disable the whole track type.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(trackType, true).build());
        return;
      }
      // Finds the group-th group of this type, counting the same way describeTracks does; when no
      // group has that index, nothing changes and the call still resolves.
      int g = 0;
      for (Tracks.Group tgroup : player.getCurrentTracks().getGroups()) {
        if (tgroup.getType() != trackType) continue;
        // The override turns the type back on, in case an earlier call disabled it, and pins the
        // chosen track inside that group.
        if (g++ != group) continue;
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(trackType, false)
            .setOverrideForType(new TrackSelectionOverride(tgroup.getMediaTrackGroup(), ImmutableList.of(track)))
            .build());
        return;
      }
    });
  }

  /** System STREAM_MUSIC volume and mute; resolves with the resulting levels. */
  @PluginMethod public void setVolume(PluginCall call) {
    // Runs on the calling thread and changes the system music stream, not a player-only volume.
    android.media.AudioManager am =
        (android.media.AudioManager) getContext().getSystemService(android.content.Context.AUDIO_SERVICE);
    int max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
    Boolean mute = call.getBoolean("mute", null);
    // Mute or unmute is applied only when the key is present, and before any level change.
    if (mute != null) {
      am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,
          mute ? android.media.AudioManager.ADJUST_MUTE : android.media.AudioManager.ADJUST_UNMUTE,
          android.media.AudioManager.FLAG_SHOW_UI);
    }
    Double level = call.getDouble("level", null);
    if (level != null) {
      // The level is clamped to 0..1 and scaled to the device's steps; for example 0.5 with a
      // maximum of 15 rounds to 8.
      am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC,
          (int) Math.round(Math.max(0, Math.min(1, level)) * max),
          android.media.AudioManager.FLAG_SHOW_UI);
    }
    // Resolves this same call with the resulting levels, so setVolume never resolves on its own.
    getLevels(call);
  }

  /**
   * Runs on the UI thread and resolves with an empty object when no player exists yet.
   */
  @PluginMethod public void getTracks(PluginCall call) {
    getActivity().runOnUiThread(() -> call.resolve(player == null ? new JSObject() : describeTracks()));
  }

  /**
   * Reports the music volume as a fraction of its maximum, the mute state, and the window
   * brightness.
   */
  @PluginMethod public void getLevels(PluginCall call) {
    android.media.AudioManager am =
        (android.media.AudioManager) getContext().getSystemService(android.content.Context.AUDIO_SERVICE);
    int max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
    int cur = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
    float b = getActivity().getWindow().getAttributes().screenBrightness;
    JSObject r = new JSObject();
    // The max > 0 guard keeps a stream with no volume steps from dividing by zero and reports 0
    // instead.
    r.put("volume", max > 0 ? cur / (double) max : 0);
    r.put("muted", am.isStreamMute(android.media.AudioManager.STREAM_MUSIC));
    // Any negative brightness, which means the window follows the system setting, is reported as
    // -1.
    r.put("brightness", b < 0 ? -1 : b);
    call.resolve(r);
  }

  /**
   * Returns the Settings.Secure ANDROID_ID value for this device.
   */
  @PluginMethod public void hardwareId(PluginCall call) {
    String id = android.provider.Settings.Secure.getString(
        getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    JSObject r = new JSObject();
    // A null ID becomes an empty string, so the result always has an "id" key.
    r.put("id", id != null ? id : "");
    call.resolve(r);
  }

  /**
   * Passing null clears every pending callback and message on the handler, both progress ticks and
   * queued reconnects, before the player is released.
   */
  @Override public void handleOnDestroy() {
    main.removeCallbacksAndMessages(null);
    if (player != null) { player.release(); player = null; }
  }

  // MARK: - helpers

  private static String errorCodeName(int c) {
    // Turns a PlaybackException error code into its constant's name for "error" events; for
    // example 2001 gives "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED".
    switch (c) {
      case -2: return "ERROR_CODE_INVALID_STATE";
      case -110: return "ERROR_CODE_CONTENT_ALREADY_PLAYING";
      case -100: return "ERROR_CODE_DISCONNECTED";
      case -102: return "ERROR_CODE_AUTHENTICATION_EXPIRED";
      case -103: return "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
      case -104: return "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
      case -105: return "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
      case -106: return "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
      case -107: return "ERROR_CODE_SKIP_LIMIT_REACHED";
      case -108: return "ERROR_CODE_SETUP_REQUIRED";
      case -109: return "ERROR_CODE_END_OF_PLAYLIST";
      case -6:   return "ERROR_CODE_NOT_SUPPORTED";
      case -4:   return "ERROR_CODE_PERMISSION_DENIED";
      case -3:   return "ERROR_CODE_BAD_VALUE";
      case 1_000: return "ERROR_CODE_UNSPECIFIED";
      case 1_001: return "ERROR_CODE_REMOTE_ERROR";
      case 1_002: return "ERROR_CODE_BEHIND_LIVE_WINDOW";
      case 1_003: return "ERROR_CODE_TIMEOUT";
      case 1_004: return "ERROR_CODE_FAILED_RUNTIME_CHECK";
      // 2xxx — input/output
      case 2000: return "ERROR_CODE_IO_UNSPECIFIED";
      case 2001: return "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
      case 2002: return "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
      case 2003: return "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
      case 2004: return "ERROR_CODE_IO_BAD_HTTP_STATUS";
      case 2005: return "ERROR_CODE_IO_FILE_NOT_FOUND";
      case 2006: return "ERROR_CODE_IO_NO_PERMISSION";
      case 2007: return "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
      case 2008: return "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
      // 3xxx — parsing
      case 3001: return "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
      case 3002: return "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
      case 3003: return "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
      case 3004: return "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
      // 4xxx — decoding
      case 4001: return "ERROR_CODE_DECODER_INIT_FAILED";
      case 4002: return "ERROR_CODE_DECODER_QUERY_FAILED";
      case 4003: return "ERROR_CODE_DECODING_FAILED";
      case 4004: return "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
      case 4005: return "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
      case 4006: return "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
      // 5xxx — audio output (AudioTrack)
      case 5001: return "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
      case 5002: return "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
      case 5003: return "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
      case 5004: return "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
      // 6xxx — DRM
      case 6000: return "ERROR_CODE_DRM_UNSPECIFIED";
      case 6001: return "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
      case 6002: return "ERROR_CODE_DRM_PROVISIONING_FAILED";
      case 6003: return "ERROR_CODE_DRM_CONTENT_ERROR";
      case 6004: return "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
      case 6005: return "ERROR_CODE_DRM_DISALLOWED_OPERATION";
      case 6006: return "ERROR_CODE_DRM_SYSTEM_ERROR";
      case 6007: return "ERROR_CODE_DRM_DEVICE_REVOKED";
      case 6008: return "ERROR_CODE_DRM_LICENSE_EXPIRED";
      // 7xxx — video frame processing
      case 7000: return "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
      case 7001: return "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
      // Codes missing from the table are labelled "custom error code" when they are at least
      // 1,000,000 and "invalid error code" otherwise.
      default:
        return c >= 1_000_000 ? "custom error code" : "invalid error code";
    }
  }
}
