/*
 * Declares the abstract TurboModule base that the bridge registers under the name RNCImageEditor;
 * a concrete subclass supplies cropImage, which receives an image URI, an options map and a
 * promise that it must settle with the outcome.
 */
package com.reactnativecommunity.imageeditor;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeRNCImageEditorSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "RNCImageEditor";

  public NativeRNCImageEditorSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @com.facebook.proguard.annotations.DoNotStrip
  public abstract void cropImage(String uri, ReadableMap options, Promise promise);
}
