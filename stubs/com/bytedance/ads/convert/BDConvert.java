// Plain stand-in for the Ocean-engine conversion SDK (com.bytedance.ads.convert): init keeps what
// the app hands in (public fields); no event is sent anywhere.
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;

import com.bytedance.ads.convert.config.BDConvertConfig;

public class BDConvert {
  public static Context context;
  public static BDConvertConfig config;
  public static Activity activity;

  public static void init(Context appContext, BDConvertConfig convertConfig, Activity currentActivity) {
    context = appContext;
    config = convertConfig;
    activity = currentActivity;
  }
}
