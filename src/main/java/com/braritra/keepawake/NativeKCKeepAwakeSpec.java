/*
 * Abstract TurboModule base registered under the name ReactNativeKCKeepAwake. It fixes getName and
 * leaves the two JavaScript-callable methods, activate and deactivate, for a subclass to
 * implement.
 */
package com.braritra.keepawake;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeKCKeepAwakeSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this exact string, and JavaScript looks the module up by it.
   */
  public static final String NAME = "ReactNativeKCKeepAwake";

  public NativeKCKeepAwakeSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void activate();

  @ReactMethod
  public abstract void deactivate();
}
