/*
 * Declares the Alipay module's contract for JavaScript: a subclass supplies status, configuration
 * and payment. Each of them returns its result by resolving or rejecting the Promise it is given,
 * not by a return value.
 */
package com.syvetix.wechat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import org.json.JSONException;

public abstract class NativeAlipaySpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JavaScript looks the module up under this name, and getName returns it.
   */
  public static final String NAME = "NativeAlipay";

  public NativeAlipaySpec(ReactApplicationContext context) {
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
   * getConfiguration may throw JSONException, so an implementation can build its reply from JSON
   * without catching that error itself.
   */
  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void getConfiguration(Promise promise) throws JSONException;

  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void pay(String payInfoJson, Promise promise);
}
