/*
 * Declares the purchase module's JavaScript contract: a subclass implements product lookup,
 * purchase, finishing, restore, refund and the update stream, each answering through its Promise.
 * The subclass can also push events to JavaScript through emitOnUnfinishedTransaction.
 */
package com.syvetix.wechat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeApplePaySpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeApplePay";

  public NativeApplePaySpec(ReactApplicationContext context) {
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
  public abstract void products(ReadableArray identifiers, Promise promise);

  /**
   * itemPrice is a double because JavaScript numbers cross the bridge as doubles.
   */
  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void purchase(String identifier, String applicationUsername, String phase, double itemPrice, String itemCurrency, Promise promise);

  /**
   * finish and requestRefund name a transaction by its JWS string.
   */
  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void finish(String transactionJws, Promise promise);

  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void unfinished(Promise promise);

  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void restorePurchases(Promise promise);

  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void startUpdates(Promise promise);

  /**
   * stopUpdates takes no Promise, so JavaScript gets no outcome from it.
   */
  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void stopUpdates();

  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void requestRefund(String transactionJws, Promise promise);
  /**
   * Emits onUnfinishedTransaction with value through the emitter callback inherited from the base
   * module; the name must match the event JavaScript listens for.
   */
  public final void emitOnUnfinishedTransaction(String value) {
    mEventEmitterCallback.invoke("onUnfinishedTransaction", value);
  }
}
