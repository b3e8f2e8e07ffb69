/*
 * Declares the Apple auth module's JavaScript contract; a subclass implements it, and getStatus
 * and auth answer through the Promise they receive.
 */
package com.syvetix.wechat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeAppleAuthSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeAppleAuth";

  public NativeAppleAuthSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void getStatus(Promise promise);

  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void auth(Promise promise);

  /**
   * cancel takes no Promise, so JavaScript gets no result or error back from this call.
   */
  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void cancel();
}
