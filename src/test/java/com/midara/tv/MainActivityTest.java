/*
 * Starts the activity through WebPage and checks that the bridge answers both plugins, and that
 * web media may play without a user gesture. It also checks that the window is immersive: status
 * and navigation bars are hidden, shown only transiently by a swipe, and content is drawn edge to
 * edge. Finally, bars the system showed while focus was away must be hidden again when focus
 * returns.
 */
package com.midara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Mask of the two bar types whose requested visibility is checked.
   */
  private static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

  @Test
  public void startsTheBridgeWithBothPluginsImmersive() throws Exception {
    WebPage page = new WebPage();

    JSONObject levels = page.call("NativePlayer", "getLevels", "{}");
    assertTrue(levels.toString(), levels.getBoolean("success"));
    assertTrue(levels.getJSONObject("data").has("volume"));
    JSONObject available = page.call("GoogleSpeech", "available", "{}");
    assertTrue(available.toString(), available.getBoolean("success"));
    assertTrue(available.getJSONObject("data").has("available"));

    assertFalse(page.activity.getBridge().getWebView().getSettings().getMediaPlaybackRequiresUserGesture());

    WindowInsetsController insets = page.activity.getWindow().getInsetsController();
    assertNotNull(insets);
    // Zero after masking means neither bar is requested visible.
    assertEquals(0, insets.getRequestedVisibleTypes() & BARS);
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());
    assertFalse(page.activity.getWindow().decorFitsSystemWindows());

    // The system shows the bars while focus is away; they are hidden again when it comes back.
    insets.show(BARS);
    // While focus is away the bars the system showed stay requested visible.
    page.controller.windowFocusChanged(false);
    assertEquals(BARS, insets.getRequestedVisibleTypes() & BARS);
    // Focus coming back hides both bars again.
    page.controller.windowFocusChanged(true);
    assertEquals(0, insets.getRequestedVisibleTypes() & BARS);
  }
}
