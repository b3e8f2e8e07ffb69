// Plain stand-in for the Douyin open SDK (com.bytedance.sdk.open.*): the API. It launches no app:
// share keeps the request (lastShareRequest) and answers whether the Douyin app is there to take
// it; isAppInstalled asks the PackageManager for the Douyin app.
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.bytedance.sdk.open.aweme.share.Share;

public class DouYinOpenApi {
  public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
  public static Share.Request lastShareRequest;

  public final Activity activity;

  public DouYinOpenApi(Activity activity) {
    this.activity = activity;
  }

  public boolean share(Share.Request request) {
    lastShareRequest = request;
    return isAppInstalled();
  }

  public boolean isAppInstalled() {
    try {
      activity.getPackageManager().getPackageInfo(DOUYIN_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
