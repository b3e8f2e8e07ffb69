// Plain stand-in for the QQ sign-in SDK (com.tencent.tauth): the SDK entry point. It decides
// nothing and talks to no QQ app: loginServerSide keeps the app's listener (loginListener) and
// request in public fields, and a run delivers the answer through that listener, or through
// onActivityResultData with the result intent (JSON text in extra "key_response"), as QQ would
// hand it back. isQQInstalled asks the PackageManager for the QQ app.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;

public class Tencent {
  public static final int REQUEST_LOGIN = 11101;
  public static final String QQ_PACKAGE = "com.tencent.mobileqq";

  /** The last instance created, for a run to reach the app's listener. */
  public static Tencent instance;
  public static boolean isPermissionGranted;

  public final String appId;
  public final Context context;
  public IUiListener loginListener;
  public Activity loginActivity;
  public String loginScope;
  public int logoutCount;

  private Tencent(String appId, Context context) {
    this.appId = appId;
    this.context = context;
  }

  public static synchronized Tencent createInstance(String appId, Context context) {
    if (instance == null || !instance.appId.equals(appId)) {
      instance = new Tencent(appId, context);
    }
    return instance;
  }

  public static void setIsPermissionGranted(boolean granted) {
    isPermissionGranted = granted;
  }

  public int loginServerSide(Activity activity, String scope, IUiListener listener) {
    loginActivity = activity;
    loginScope = scope;
    loginListener = listener;
    return 0;
  }

  /** Hands the listener what the result intent carries; false for other request codes. */
  public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
    if (requestCode != REQUEST_LOGIN || listener == null) {
      return false;
    }
    if (resultCode != Activity.RESULT_OK || data == null) {
      listener.onCancel();
      return true;
    }
    String response = data.getStringExtra("key_response");
    JSONObject json;
    try {
      json = new JSONObject(response);
    } catch (Exception e) {
      listener.onError(new UiError(-4, "json error", response));
      return true;
    }
    listener.onComplete(json);
    return true;
  }

  public boolean isQQInstalled(Context context) {
    try {
      context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public void logout(Context context) {
    logoutCount++;
  }
}
