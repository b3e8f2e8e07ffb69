// Plain stand-in for the Douyin open SDK (com.bytedance.sdk.open.*): the SDK configuration and its
// Builder; it only keeps what the app sets.
package com.bytedance.sdk.open.aweme.init;

import android.content.Context;

import com.bytedance.sdk.open.aweme.adapter.image.picasso.PicassoOpenImageServiceImpl;
import com.bytedance.sdk.open.aweme.adapter.okhttp.OpenNetworkOkHttpServiceImpl;

public class DouYinOpenSDKConfig {
  public Context context;
  public String clientKey;
  public OpenNetworkOkHttpServiceImpl networkService;
  public PicassoOpenImageServiceImpl imageService;
  public boolean autoStartTracker = true;

  public static class Builder {
    private final DouYinOpenSDKConfig config = new DouYinOpenSDKConfig();

    public Builder context(Context context) {
      config.context = context;
      return this;
    }

    public Builder clientKey(String clientKey) {
      config.clientKey = clientKey;
      return this;
    }

    public Builder networkService(OpenNetworkOkHttpServiceImpl service) {
      config.networkService = service;
      return this;
    }

    public Builder imageService(PicassoOpenImageServiceImpl service) {
      config.imageService = service;
      return this;
    }

    public Builder autoStartTracker(boolean autoStart) {
      config.autoStartTracker = autoStart;
      return this;
    }

    public DouYinOpenSDKConfig build() {
      return config;
    }
  }
}
