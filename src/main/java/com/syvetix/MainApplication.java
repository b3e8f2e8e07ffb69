package com.syvetix;

import A2.d_2;
import A2.e_2;

import H4.p_2;

import J3.k_2;

import android.app.Application;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import i2.h_2;

import i4.g;

import initializers.DeferredInitializer;

import java.io.IOException;

public final class MainApplication extends Application implements h_2 {
  public static final int INITIAL_VALUE;

  static {
    INITIAL_VALUE = 0;
  }

  public final g reactHost;

  public MainApplication() {
    reactHost = new g(new DeferredInitializer(2, this));
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    try {
      // Native libraries are loaded before any feature flags are overridden below; a load failure
      // aborts startup as an unchecked exception.
      SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    // Exactly one feature-flag override is applied, chosen by the ordinal of p2.a_2.a; any other
    // ordinal throws, so a new constant needs its own case.
    switch (p2.a_2.a.ordinal()) {
      case 0:
        ReactNativeFeatureFlagsCxxInterop.override(new e_2(0));
        break;
      case 1:
        ReactNativeFeatureFlagsCxxInterop.override(new d_2(0));
        break;
      case 2:
        ReactNativeFeatureFlagsCxxInterop.override(new d_2(1));
        break;
      default:
        throw new p_2();
    }
    p2.a_2.b = true;
    p2.c_2.o();
    k_2.c = true;
  }
}
