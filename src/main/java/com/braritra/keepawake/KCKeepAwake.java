package com.braritra.keepawake;

import android.app.Activity;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Keeps the current activity's screen on while active.
 */
public class KCKeepAwake extends NativeKCKeepAwakeSpec {

  public KCKeepAwake(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public void activate() {
    final Activity activity = getCurrentActivity();
    if (activity != null) {
      activity.runOnUiThread(() -> activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }
  }

  @Override
  public void deactivate() {
    final Activity activity = getCurrentActivity();
    if (activity != null) {
      activity.runOnUiThread(() -> activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }
  }
}
