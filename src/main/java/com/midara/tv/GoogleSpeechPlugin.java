package com.midara.tv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

/**
 * Capacitor plugin around Android's SpeechRecognizer. Only one session runs at a time: `active`
 * holds the pending start() call until finish() settles it. All recogniser work is posted to the
 * main looper.
 */
@CapacitorPlugin(
        name = "GoogleSpeech",
        permissions = {
                @Permission(strings = {android.Manifest.permission.RECORD_AUDIO}, alias = "mic")
        })
public class GoogleSpeechPlugin extends Plugin {

    private static final String TAG = "OrbSpeech";

    private SpeechRecognizer recognizer;
    private Intent intent;
    private PluginCall active;
    private String lastPartial = "";

    // Continuous / dictation mode. Rather than lean on the recogniser's end-of-utterance signal
    // we keep restarting the recogniser underneath, accumulating the whole utterance, and let
    // the silence watch decide when the speaker has actually gone quiet.
    private boolean continuous = false;
    // Set by stop() and the silence watch. While set, results and errors end the session instead
    // of restarting it; finish() clears it.
    private boolean stopping = false;
    private final StringBuilder heard = new StringBuilder();
    // Capped at 40 in onResults and onError, so continuous mode cannot restart forever.
    private int restarts = 0;
    private boolean ready = false;   // set once the recogniser reports it's listening
    private int endSilenceMs = 3500; // how long quiet ends the spoken phrase
    private int noSpeechMs = 10000;  // if nothing is spoken this long, stop listening
    private long startedAt = 0;      // when listening began
    private long lastVoiceAt = 0;    // last sign of speech (partial text, or real loudness)

    private final Handler main = new Handler(Looper.getMainLooper());
    private static final long READY_TIMEOUT_MS = 4000;

    private final RecognitionListener listener = new RecognitionListener() {
        public void onReadyForSpeech(Bundle p) {
            ready = true;
            Log.i(TAG, "ready");
        }
        public void onBeginningOfSpeech() { lastVoiceAt = System.currentTimeMillis(); }
        public void onRmsChanged(float rms) {
            // Falling loudness never resets lastVoiceAt, but a clear jump in loudness does
            // count as speech.
            if (rms > 6f) { lastVoiceAt = System.currentTimeMillis(); }
            JSObject l = new JSObject();
            // Maps loudness to 0..1 for the UI. For example, rms -2 or lower gives 0, 4 gives 0.5,
            // and 10 or higher gives 1.
            l.put("value", Math.max(0f, Math.min(1f, (rms + 2f) / 12f)));
            notifyListeners("level", l);
        }
        public void onBufferReceived(byte[] b) { }
        public void onEndOfSpeech() { notifyListeners("speechEnd", new JSObject()); }
        public void onEvent(int eventType, Bundle params) { }

        public void onPartialResults(Bundle p) {
            String t = first(p);
            if (t.isEmpty()) return;
            // Text changed -> the user is speaking.
            if (!t.equals(lastPartial)) { lastVoiceAt = System.currentTimeMillis(); }
            lastPartial = t;
            // Show the WHOLE spoken phrase, not just the current chunk — otherwise the
            // on-screen text shrinks back every time a new partial replaces the last.
            JSObject ev = new JSObject();
            ev.put("text", joined(t));
            notifyListeners("partial", ev);
        }

        public void onResults(Bundle p) {
            // Late results after finish() are dropped, so a settled call is never resolved twice.
            if (active == null) return;
            String t = first(p);
            // An empty final result falls back to the last partial, so words shown on screen are
            // not lost.
            if (t.isEmpty()) t = lastPartial;
            if (!t.isEmpty()) heard.append(' ').append(t);
            lastPartial = "";
            // Keep listening in continuous mode, unless the user asked to stop.
            if (continuous && !stopping && restarts < 40) {
                main.postDelayed(GoogleSpeechPlugin.this::listenAgain, 60);
                return;
            }
            finish(joined(""), null);
        }

        public void onError(int code) {
            Log.i(TAG, "error " + code);
            ready = true; // a failed start still ends the wait — don't also time out
            if (active == null) return;
            boolean noMatch = code == SpeechRecognizer.ERROR_NO_MATCH
                    || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
            // A partial heard just before the error is still something the user said — keep it.
            if (!lastPartial.isEmpty()) { heard.append(' ').append(lastPartial); lastPartial = ""; }
            // After a stop request, any error settles with what was collected. That text may be
            // empty, and it still resolves rather than rejects.
            if (stopping) {
                finish(joined(""), null);
                return;
            }
            // No-match, "recogniser busy" (8) and client (5) errors are treated as transient in
            // continuous mode — restart instead of aborting.
            boolean transientError = noMatch || code == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                    || code == SpeechRecognizer.ERROR_CLIENT;
            if (continuous && transientError && restarts < 40) {
                main.postDelayed(GoogleSpeechPlugin.this::listenAgain,
                        code == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ? 250 : 60);
                return;
            }
            // No-match outside continuous mode, or after 40 restarts, resolves with the text so
            // far, possibly empty.
            if (noMatch) {
                finish(joined(""), null);
                return;
            }
            // This rejects only when nothing was heard; finish() resolves instead if any text was
            // collected.
            finish(joined(""), code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ? "no-permission"
                    : "error-" + code);
        }
    };

    // Top hypothesis, or "" for a null bundle or a missing or empty list.
    private static String first(Bundle b) {
        ArrayList<String> m = b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return m == null || m.isEmpty() ? "" : m.get(0);
    }

    /** Everything heard in this session, plus whatever partial is in flight. */
    private String joined(String current) {
        // For example, heard " hello  world" and current "again" give "hello world again".
        return (heard.toString() + " " + (current == null ? "" : current))
                .trim().replaceAll("\\s+", " ");
    }

    @PluginMethod
    public void available(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", SpeechRecognizer.isRecognitionAvailable(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void start(PluginCall call) {
        PermissionState state = getPermissionState("mic");
        Log.i(TAG, "start: mic=" + state);
        if (state == null) {
            // No alias state: check the manifest permission directly, no Capacitor permission dialog.
            if (getContext().checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                begin(call);
            } else {
                call.reject("no-permission");
            }
            return;
        }
        if (state != PermissionState.GRANTED) {
            // Shows the permission dialog. micGranted() continues with the same call afterwards.
            requestPermissionForAlias("mic", call, "micGranted");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void micGranted(PluginCall call) {
        if (getPermissionState("mic") == PermissionState.GRANTED) {
            begin(call);
        } else {
            call.reject("no-permission");
        }
    }

    private void begin(PluginCall call) {
        final String lang = call.getString("lang", "");
        // silenceMs feeds the recogniser's own pause extras, while endSilenceMs drives the silence
        // watch.
        final int silenceMs = call.getInt("silenceMs", 1500);
        // Boolean.TRUE.equals turns a null into false.
        final boolean continuousMode = Boolean.TRUE.equals(call.getBoolean("continuous", false));
        final int endSilence = call.getInt("endSilenceMs", 3500);
        // SpeechRecognizer must be created and driven from the main thread.
        main.post(() -> {
            // Only one recognition session at a time: reject a call that is still pending,
            // otherwise finish() below would resolve the *wrong* call and the stale call would
            // never settle at all.
            if (active != null) {
                active.reject("busy");
                active = null;
            }
            // Only one recogniser exists at a time; the old one is released before a new one is
            // made.
            if (recognizer != null) { recognizer.destroy(); recognizer = null; }
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                call.reject("no-recognizer");
                return;
            }
            active = call;
            lastPartial = "";
            continuous = continuousMode;
            stopping = false;
            heard.setLength(0);
            restarts = 0;
            endSilenceMs = endSilence;
            startedAt = System.currentTimeMillis();
            lastVoiceAt = startedAt;
            // In continuous mode the recogniser is restarted over and over; it's the quiet
            // check, not any single recogniser callback, that ends the utterance.
            main.removeCallbacks(silenceWatch);
            if (continuousMode) main.postDelayed(silenceWatch, 400);
            // Keeps the call open after this method returns; finish() clears it.
            call.setKeepAlive(true);
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(listener);
            intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            if (!lang.isEmpty()) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
            }
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            // How long a pause ends an utterance, and the minimum listening length.
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, silenceMs);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, silenceMs);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 2000);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
            // Formatted output: words come back properly cased and punctuated. Requires API 33.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                intent.putExtra(RecognizerIntent.EXTRA_ENABLE_FORMATTING,
                        RecognizerIntent.FORMATTING_OPTIMIZE_QUALITY);
            }
            // Reset before each start, so the timeout judges this start only.
            ready = false;
            Log.i(TAG, "startListening lang=" + lang + " continuous=" + continuousMode);
            recognizer.startListening(intent);
            // Fallback: if Android never reports "ready", reject the call with "no-start"
            // instead of leaving the mic button doing nothing.
            main.postDelayed(() -> onReadyTimeout(call), READY_TIMEOUT_MS);
        });
    }

    // Settle the pending call: reject with the reason when there is no text, otherwise
    // resolve with the text.
    private void finish(String result, String error) {
        // The watch is stopped first so it cannot stop a session that is already over. Clearing
        // `active` makes later callbacks and timers return early, so repeated calls do nothing.
        main.removeCallbacks(silenceWatch);
        PluginCall call = active;
        active = null;
        stopping = false;
        continuous = false;
        if (recognizer != null) { recognizer.destroy(); recognizer = null; }
        if (call == null) return;
        call.setKeepAlive(false);
        // For example, "error-7" with "turn on lights" heard resolves with that text.
        if (error != null && (result == null || result.isEmpty())) {
            call.reject(error);
            return;
        }
        // Always return a payload.
        JSObject ret = new JSObject();
        ret.put("text", result == null ? "" : result);
        call.resolve(ret);
    }

    private void onReadyTimeout(PluginCall call) {
        // Comparing with the captured call stops a timer from an earlier session from ending a
        // newer one.
        if (active != call || ready) return;
        Log.w(TAG, "recogniser never became ready; falling back");
        finish(null, "no-start");
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Don't kill it mid-word — ask for the final result, with a safety net in case
        // onResults never fires.
        main.post(() -> {
            stopping = true;
            if (recognizer != null) recognizer.stopListening();
            // If onResults arrives within 900 ms, finish() has already cleared `active` and this
            // does nothing.
            main.postDelayed(() -> {
                if (active != null && stopping) finish(joined(lastPartial), null);
            }, 900);
        });
        // Resolves at once; the outcome is delivered to the pending start() call.
        call.resolve();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        main.post(() -> {
            if (recognizer != null) recognizer.cancel();
            // Rejects the pending start() call with "cancelled"; this does nothing when no call is
            // pending.
            finish(null, "cancelled");
        });
        call.resolve();
    }

    // Quiet-watchdog for continuous mode. Two signals, checked steadily:
    //  - we have heard some speech and then real quiet for endSilenceMs -> end the phrase
    //  - nothing heard at all for noSpeechMs since we started -> end listening
    // Whatever was collected before either fires still comes back as a result.
    private final Runnable silenceWatch = new Runnable() {
        public void run() {
            if (active == null || stopping) return;
            long now = System.currentTimeMillis();
            boolean haveSpeech = heard.length() > 0 || !lastPartial.isEmpty();
            // For example, with endSilenceMs 3500 and last voice at 10000 ms, this fires after
            // 13500 ms, up to one 200 ms tick late.
            if (haveSpeech && now - lastVoiceAt > endSilenceMs) {
                stopNow();
                return;
            }
            if (!haveSpeech && now - startedAt > noSpeechMs) {
                stopNow();
                return;
            }
            // Rescheduling stops once the session is over or stopping.
            main.postDelayed(this, 200);
        }
    };

    private void stopNow() {
        stopping = true;
        if (recognizer != null) recognizer.stopListening();
        // Settle the call ourselves in case onResults never fires after the stop.
        main.postDelayed(() -> {
            if (active != null && stopping) finish(joined(lastPartial), null);
        }, 900);
    }

    private void listenAgain() {
        // Restarts are delayed, so the session may have ended in between.
        if (recognizer == null || active == null) return;
        lastPartial = "";
        restarts++;
        try {
            recognizer.startListening(intent);
        } catch (Exception e) {
            // A failed restart ends the session with what was heard rather than rejecting.
            finish(joined(""), null);
        }
    }
}
