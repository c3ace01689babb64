package com.midara.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web page's side of the Capacitor bridge: calls go through the androidBridge JavaScript
 * interface, and results and events are read back from the window.Capacitor.fromNative(...) scripts
 * that the bridge evaluates.
 */
public final class WebPage {
  /** Records every script the bridge evaluates, not only the last. */
  @Implements(WebView.class)
  public static class Recorder extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      synchronized (scripts) {
        scripts.add(script);
      }
      super.evaluateJavascript(script, callback);
    }
  }

  /** The host's service worker controller, which Robolectric does not have. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
      };
    }
  }

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  private final Object bridge;
  private int nextId = 1;

  public WebPage() {
    // The host's WebView package; Capacitor checks its version.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "140.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    synchronized (Recorder.scripts) {
      Recorder.scripts.clear();
    }
    // As on a device, the shown window then gets focus.
    controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    activity = controller.get();
    bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
  }

  /** Posts a plugin call and returns its callback id. */
  public String post(String pluginId, String method, String options) {
    String id = String.valueOf(nextId++);
    String message = "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}";
    try {
      bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    return id;
  }

  /** Makes a call and waits for its one answer. */
  public JSONObject call(String pluginId, String method, String options) throws Exception {
    String id = post(pluginId, method, options);
    waitFor(() -> !answers(id).isEmpty(), 10_000);
    return answers(id).get(0);
  }

  /** Adds a listener for an event; its events come back under the returned id. */
  public String listen(String pluginId, String event) {
    return post(pluginId, "addListener", "{\"eventName\":\"" + event + "\"}");
  }

  /** Every answer so far to a callback id: {success, data} or {success:false, error:{message}}. */
  public List<JSONObject> answers(String callbackId) {
    List<JSONObject> found = new ArrayList<>();
    synchronized (Recorder.scripts) {
      for (String script : Recorder.scripts) {
        if (!script.startsWith("window.Capacitor.fromNative(")) continue;
        try {
          JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
          if (callbackId.equals(answer.optString("callbackId"))) found.add(answer);
        } catch (org.json.JSONException e) {
          throw new AssertionError(e);
        }
      }
    }
    return found;
  }

  /** Runs the main looper (its clock in 10 ms steps) until done, giving other threads wall time. */
  public static void waitFor(BooleanSupplier done, long wallTimeoutMs) throws InterruptedException {
    long deadline = System.currentTimeMillis() + wallTimeoutMs;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
      Thread.sleep(2);
    }
  }
}
