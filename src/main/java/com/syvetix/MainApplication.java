/*
 * Sets up the application process for React Native. The React host is created lazily, on the first
 * getReactHost call, from a deferred initializer. onCreate prepares native library loading and
 * then switches on the new architecture.
 */
package com.syvetix;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import initializers.DeferredInitializer;

import java.io.IOException;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class MainApplication extends Application implements ReactApplication {
  public static final int INITIAL_VALUE = 0;

  public final Lazy<ReactHost> reactHost;

  public MainApplication() {
    reactHost = LazyKt.lazy(new DeferredInitializer(2, this));
  }

  @Override
  public ReactHost getReactHost() {
    return reactHost.getValue();
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    try {
      // Must run before load() below, which loads a native library; its checked IOException is
      // rethrown unchecked so startup fails at once.
      SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    // Applies the feature-flag overrides of the entry point's release level, enables the new
    // architecture and loads its library.
    DefaultNewArchitectureEntryPoint.load();
  }
}
