/*
 * Drives the speech plugin through the web bridge in WebPage. It calls or posts to the available,
 * start, stop and cancel methods, listens for level, partial and speechEnd events, and plays the
 * recogniser's side by triggering callbacks on the latest Robolectric SpeechRecognizer shadow. A
 * start needs a registered recognition service and the record-audio permission. The start helper
 * waits until a new recogniser exists and its main-looper work has run before any trigger is sent.
 * Timing rules such as silence limits and the restart cap are checked by advancing the main
 * looper's fake clock.
 */
package com.midara.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

/** GoogleSpeech from the web side, with Robolectric's ShadowSpeechRecognizer as the device's recogniser. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, the plugin's System.currentTimeMillis follows the looper's fake clock like its Handler delays.
@Config(instrumentedPackages = "com.midara.tv.GoogleSpeechPlugin")
public class GoogleSpeechPluginTest {
  private WebPage page;

  @Before
  public void setUp() {
    page = new WebPage();
  }

  /**
   * Registers a service answering RecognitionService.SERVICE_INTERFACE, which lets the plugin find
   * a recogniser; without it available is false and start rejects.
   */
  private static void addRecognizer() {
    ComponentName service = new ComponentName("com.google.android.tts", "Recognizer");
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    pm.addServiceIfNotPresent(service);
    pm.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
  }

  private static void grantMic() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  /** Posts start and returns its callback id once the plugin listens on a new recogniser. */
  private String start(String options) throws Exception {
    // Taken before posting, so the wait below needs a recogniser different from the previous one,
    // not just any recogniser.
    SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    String id = page.post("GoogleSpeech", "start", options);
    // The recogniser appears asynchronously, so this polls with a limit of 5000 instead of
    // asserting at once.
    WebPage.waitFor(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != before, 5000);
    // Runs what the plugin queued on the main looper, so the recogniser has its intent and
    // listener before triggers are sent.
    shadowOf(Looper.getMainLooper()).idle();
    return id;
  }

  private static ShadowSpeechRecognizer recognizer() {
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  private static Bundle said(String text) {
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
    return b;
  }

  private static void idle(long ms) {
    ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
  }

  /** How a call settles: its text when resolved, else "!" and the rejection message. */
  private String outcome(String id) throws Exception {
    // Only the first answer is read; any later answers for the same id are ignored here.
    WebPage.waitFor(() -> !page.answers(id).isEmpty(), 10_000);
    JSONObject a = page.answers(id).get(0);
    return a.getBoolean("success") ? a.getJSONObject("data").getString("text")
        : "!" + a.getJSONObject("error").getString("message");
  }

  /** How a call has settled by now, without waiting on the clock. */
  private String settled(String id) throws Exception {
    // Advancing 10 ms runs only what is already due; exactly one answer must then exist, so the
    // call settled on the fake clock rather than during outcome's own wait.
    idle(10);
    assertEquals(1, page.answers(id).size());
    return outcome(id);
  }

  private List<Object> events(String id, String key) {
    // opt gives null where an answer's data lacks the key; an answer without data would throw
    // instead.
    return page.answers(id).stream().map(a -> a.optJSONObject("data").opt(key)).collect(Collectors.toList());
  }

  @Test
  public void availableOnlyWithARecognizer() throws Exception {
    grantMic();
    // With the microphone granted but no service registered, available is false and start rejects
    // with no-recognizer.
    assertFalse(page.call("GoogleSpeech", "available", "{}").getJSONObject("data").getBoolean("available"));
    assertEquals("!no-recognizer", outcome(page.post("GoogleSpeech", "start", "{}")));
    addRecognizer();
    assertTrue(page.call("GoogleSpeech", "available", "{}").getJSONObject("data").getBoolean("available"));
  }

  @Test
  public void oneShotListensAndResolvesTheResult() throws Exception {
    addRecognizer();
    grantMic();
    String level = page.listen("GoogleSpeech", "level");
    String partial = page.listen("GoogleSpeech", "partial");
    String end = page.listen("GoogleSpeech", "speechEnd");
    // lang goes to EXTRA_LANGUAGE and silenceMs to the complete-silence extra, and partial results
    // are requested as well.
    String id = start("{\"lang\":\"de-DE\",\"silenceMs\":800}");
    ShadowSpeechRecognizer r = recognizer();
    Intent intent = r.getLastRecognizerIntent();
    assertEquals("de-DE", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
    assertEquals(800, intent.getIntExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 0));
    r.triggerOnReadyForSpeech(new Bundle());
    // The RMS readings -5, 4 and 20 must come out as levels 0, 0.5 and 1.
    for (float rms : new float[] {-5, 4, 20}) r.triggerOnRmsChanged(rms);
    r.triggerOnPartialResults(said("turn on"));
    r.triggerOnEndOfSpeech();
    // The final result, not the earlier partial, settles the call.
    r.triggerOnResults(said("turn on the lights"));
    assertEquals("turn on the lights", outcome(id));
    assertEquals(List.of(0.0, 0.5, 1.0),
        events(level, "value").stream().map(v -> ((Number) v).doubleValue()).collect(Collectors.toList()));
    assertEquals(List.of("turn on"), events(partial, "text"));
    // speechEnd fires once for the single end of speech.
    assertEquals(1, page.answers(end).size());
  }

  @Test
  public void oneShotFallsBackToHeardTextOrRejectsErrors() throws Exception {
    addRecognizer();
    grantMic();
    String id = start("{}");
    recognizer().triggerOnPartialResults(said("lights"));
    // A results bundle with no recognition list settles with the last partial text instead.
    recognizer().triggerOnResults(new Bundle());
    assertEquals("lights", outcome(id));
    id = start("{}");
    // No match with nothing heard resolves with an empty string rather than rejecting.
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    assertEquals("", outcome(id));
    id = start("{}");
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    // A network error with nothing heard rejects as "error-" followed by the code, which is 2 for
    // ERROR_NETWORK.
    assertEquals("!error-2", outcome(id));
    id = start("{}");
    recognizer().triggerOnPartialResults(said("lights on"));
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    // Once text has been heard, the same error resolves with that text.
    assertEquals("lights on", outcome(id));
    id = start("{}");
    recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
    // A permission error maps to no-permission, the same message a refused permission gives.
    assertEquals("!no-permission", outcome(id));
  }

  /** Answers the permission request Capacitor made through the activity, as the system dialog would. */
  private void answerMic(boolean grant) throws Exception {
    ShadowActivity activity = shadowOf(page.activity);
    // Capacitor asks from its own thread; the activity marks the request open just after starting it.
    WebPage.waitFor(() -> activity.peekNextStartedActivityForResult() != null
        && (boolean) ReflectionHelpers.getField(page.activity, "mHasCurrentPermissionsRequest"), 5000);
    // The started intent carries the permission names Capacitor asked for.
    Intent asked = activity.getNextStartedActivityForResult().intent;
    String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, names);
    // Granted in the shadow before the result arrives, so a later permission check agrees with the
    // dialog's answer.
    if (grant) grantMic();
    activity.receiveResult(asked, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
            new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
  }

  @Test
  public void asksForTheMicAndBeginsOnlyWhenGranted() throws Exception {
    addRecognizer();
    // grantMic is not called here, so start has to ask through the activity.
    String id = page.post("GoogleSpeech", "start", "{}");
    answerMic(false);
    assertEquals("!no-permission", outcome(id));

    id = page.post("GoogleSpeech", "start", "{}");
    answerMic(true);
    // After the grant the plugin creates its recogniser; the wait and idle mirror what the start
    // helper does.
    WebPage.waitFor(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null, 5000);
    shadowOf(Looper.getMainLooper()).idle();
    recognizer().triggerOnResults(said("hello"));
    assertEquals("hello", outcome(id));
  }

  @Test
  public void busyThenNoStartUnlessReady() throws Exception {
    addRecognizer();
    grantMic();
    String first = start("{}");
    // A second start while the first is listening rejects the first with busy.
    String second = start("{}");
    assertEquals("!busy", outcome(first));
    // The second never receives onReadyForSpeech and is rejected with no-start.
    assertEquals("!no-start", outcome(second));
    String third = start("{}");
    // Once ready, the third stays unanswered through 5000 ms of fake time.
    recognizer().triggerOnReadyForSpeech(new Bundle());
    idle(5000);
    assertTrue(page.answers(third).isEmpty());
  }

  @Test
  public void continuousRestartsAndEndsOnSilence() throws Exception {
    addRecognizer();
    grantMic();
    String partial = page.listen("GoogleSpeech", "partial");
    // endSilenceMs sets how long silence after heard text may last before continuous listening
    // ends.
    String id = start("{\"continuous\":true,\"endSilenceMs\":1500}");
    ShadowSpeechRecognizer r = recognizer();
    r.triggerOnReadyForSpeech(new Bundle());
    r.triggerOnPartialResults(said("turn on"));
    // In continuous mode a result does not settle the call; the text is kept and listening goes
    // on.
    r.triggerOnResults(said("turn on the"));
    idle(100);
    // These three errors each lead to a restart rather than a settlement, with 300 ms between
    // them.
    for (int code : new int[] {SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
        SpeechRecognizer.ERROR_CLIENT}) {
      r.triggerOnError(code);
      idle(300);
    }
    // Heard after the kept "turn on the", this partial is reported as the joined "turn on the
    // lights".
    r.triggerOnPartialResults(said("lights"));
    // 1400 ms after the last heard text is still under the 1500 ms end silence, so nothing has
    // settled.
    idle(1400);
    assertTrue(page.answers(id).isEmpty());
    idle(1300); // the watch ticks every 200 ms, then the stop waits 900 ms for a result
    // 1400 + 1300 = 2700 ms covers the 1500 ms silence, the 200 ms tick and the 900 ms wait, 2600
    // in all, so the call settles with the joined text.
    assertEquals("turn on the lights", settled(id));
    // Partial events carry the accumulated text, which is why the second reads "turn on the
    // lights" and not "lights".
    assertEquals(List.of("turn on", "turn on the lights"), events(partial, "text"));

    // Restarts are counted: after 40 the next no-match settles.
    id = start("{\"continuous\":true}");
    r = recognizer();
    r.triggerOnReadyForSpeech(new Bundle());
    for (int i = 0; i < 40; i++) {
      r.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
      idle(70);
    }
    assertTrue(page.answers(id).isEmpty());
    r.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    // The 41st no-match settles with an empty string, since nothing was heard.
    assertEquals("", settled(id));

    // Nothing heard for 10 s ends listening.
    id = start("{\"continuous\":true}");
    recognizer().triggerOnReadyForSpeech(new Bundle());
    // 9800 ms of silence is still under the 10 s limit.
    idle(9800);
    assertTrue(page.answers(id).isEmpty());
    // 11200 ms in all passes the limit plus the watch tick and the stop's wait, and the call
    // settles empty.
    idle(1400);
    assertEquals("", settled(id));
  }

  @Test
  public void stopSettlesWithWhatWasHeardAndCancelRejects() throws Exception {
    addRecognizer();
    grantMic();
    String id = start("{\"continuous\":true}");
    recognizer().triggerOnReadyForSpeech(new Bundle());
    recognizer().triggerOnPartialResults(said("play"));
    // stop succeeds at once but leaves the call open for the recogniser's final result.
    assertTrue(page.call("GoogleSpeech", "stop", "{}").getBoolean("success"));
    assertTrue(page.answers(id).isEmpty());
    recognizer().triggerOnResults(said("play music"));
    // The final result replaces the partial "play".
    assertEquals("play music", outcome(id));

    id = start("{\"continuous\":true}");
    recognizer().triggerOnReadyForSpeech(new Bundle());
    recognizer().triggerOnPartialResults(said("pause"));
    // No result follows this stop, so the call settles with the heard partial "pause".
    page.call("GoogleSpeech", "stop", "{}");
    assertEquals("pause", outcome(id));

    id = start("{}");
    recognizer().triggerOnPartialResults(said("mute"));
    // cancel rejects with cancelled even though "mute" was heard.
    page.call("GoogleSpeech", "cancel", "{}");
    assertEquals("!cancelled", outcome(id));
  }
}
