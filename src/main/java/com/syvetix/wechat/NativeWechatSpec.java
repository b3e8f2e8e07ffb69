/*
 * Declares the WeChat module's JavaScript contract, which a subclass implements. Status,
 * configuration, auth, send and pay answer through their Promise, while cancel returns nothing to
 * JavaScript.
 */
package com.syvetix.wechat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeWechatSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Name JavaScript uses to look this module up; getName returns it.
   */
  public static final String NAME = "NativeWechat";

  public NativeWechatSpec(ReactApplicationContext context) {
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
  public abstract void getConfiguration(Promise promise);

  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void auth(Promise promise);

  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void cancel();

  /**
   * send and pay each take their whole request as one string from JavaScript, leaving its format
   * to the implementation.
   */
  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void send(String request, Promise promise);

  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void pay(String request, Promise promise);
}
