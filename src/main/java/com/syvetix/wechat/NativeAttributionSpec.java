/*
 * Declares the attribution module's JavaScript contract; a subclass supplies the bodies, and every
 * method reports back by resolving or rejecting the Promise it is given.
 */
package com.syvetix.wechat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeAttributionSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeAttribution";

  public NativeAttributionSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void getStatus(Promise promise);

  /**
   * start receives its app token as an argument from the JavaScript call.
   */
  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void start(String appToken, Promise promise);

  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void readContext(Promise promise);

  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void requestTracking(Promise promise);

  /**
   * setConsent carries a boolean flag plus a compliance string, both passed straight from the
   * JavaScript call.
   */
  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void setConsent(boolean enabled, String compliance, Promise promise);
}
