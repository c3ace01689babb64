package com.midara.tv;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.getcapacitor.BridgeActivity;

import d0.b1_2;
import d0.t1_2;
import d0.u1;
import d0.v1;

import l3.i_2;

/**
 * Capacitor host activity, kept full screen and immersive.
 */
public class MainActivity extends BridgeActivity {
  // Immersive mode: lay the content out behind the system bars and hide them. Reapplied whenever
  // the window regains focus.
  @SuppressWarnings("deprecation")
  private void immersive() {
    Window window = getWindow();
    if (Build.VERSION.SDK_INT >= 35) {
      b1_2.c(window);
    } else if (Build.VERSION.SDK_INT >= 30) {
      b1_2.b(window);
    } else {
      // Below API 30, the legacy system UI flags are used, hence the deprecation suppression.
      window.getDecorView().setSystemUiVisibility(
        window.getDecorView().getSystemUiVisibility()
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    i_2 decorViewHelper = new i_2(window.getDecorView());
    q0.i_2 c;
    if (Build.VERSION.SDK_INT >= 35) {
      c = new v1(window, decorViewHelper, 1);
    } else if (Build.VERSION.SDK_INT >= 30) {
      c = new t1_2(window, decorViewHelper, 1);
    } else if (Build.VERSION.SDK_INT >= 26) {
      c = new u1(window, decorViewHelper, 0);
    } else {
      c = new t1_2(window, decorViewHelper, 0);
    }
    c.X(519);
    c.u0();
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
