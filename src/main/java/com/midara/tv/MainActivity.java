package com.midara.tv;

import android.os.Bundle;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor host activity, kept full screen and immersive.
 */
public class MainActivity extends BridgeActivity {
  // Immersive mode: lay the content out behind the system bars and hide them. Reapplied whenever
  // the window regains focus.
  private void immersive() {
    Window window = getWindow();
    WindowCompat.setDecorFitsSystemWindows(window, false);

    WindowInsetsControllerCompat controller =
        new WindowInsetsControllerCompat(window, window.getDecorView());
    controller.hide(WindowInsetsCompat.Type.systemBars());
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate builds the bridge, or JavaScript cannot
    // reach them.
    registerPlugin(NativePlayerPlugin.class);
    registerPlugin(GoogleSpeechPlugin.class);
    super.onCreate(savedInstanceState);

    // Don't make WebView wait for a user gesture before playing media.
    getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
    immersive();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      // Only on gaining focus, since the system can show the bars again while focus is away.
      immersive();
    }
  }
}
