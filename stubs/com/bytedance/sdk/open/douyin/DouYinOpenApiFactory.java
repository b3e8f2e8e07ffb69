// Plain stand-in for the Douyin open SDK (com.bytedance.sdk.open.*): the API factory. initConfig
// keeps the app's configuration (config); create hands out an API bound to the activity.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public class DouYinOpenApiFactory {
  public static DouYinOpenSDKConfig config;

  public static void initConfig(DouYinOpenSDKConfig sdkConfig) {
    config = sdkConfig;
  }

  public static DouYinOpenApi create(Activity activity) {
    return new DouYinOpenApi(activity);
  }
}
