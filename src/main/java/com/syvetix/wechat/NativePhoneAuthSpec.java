/*
 * Declares the phone auth module's JavaScript contract; a subclass implements it, with getStatus
 * and login answering through their Promise and cancel returning nothing to JavaScript.
 */
package com.syvetix.wechat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import org.json.JSONException;

public abstract class NativePhoneAuthSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativePhoneAuth";

  public NativePhoneAuthSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * getStatus may throw JSONException, so an implementation can build its status from JSON without
   * catching that error itself.
   */
  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void getStatus(Promise promise) throws JSONException;

  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void login(Promise promise);

  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void cancel();
}
