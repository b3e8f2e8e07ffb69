/*
 * Exposes Alipay payment to JavaScript as the NativeAlipay module. pay validates the order string
 * and checks for a current activity and an installed, enabled Alipay app. It then runs the
 * blocking SDK call on a single worker thread and posts the outcome back to the main looper, where
 * finishPayment or failPayment settles the promise and clears the busy flag. That flag allows one
 * payment at a time. Results are returned as JSON strings.
 */
package com.syvetix.alipay;

import alipaysupport.AlipayCompanion;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;
import com.syvetix.wechat.NativeAlipaySpec;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

@ReactModule(name = AlipayModule.NAME)
public final class AlipayModule extends NativeAlipaySpec {
  public static final String NAME = "NativeAlipay";
  public static final AlipayCompanion Companion = new AlipayCompanion();
  private final ReactApplicationContext context;
  private final Handler main;
  private final ExecutorService worker;
  /**
   * Set before a payment is queued and cleared when its result or failure is handled on the main
   * looper, or on invalidate; while set, pay rejects with DEVICE_BUSY.
   */
  private boolean busy;

  public AlipayModule(ReactApplicationContext context) {
    super(context);
    this.context = context;
    this.main = new Handler(Looper.getMainLooper());
    this.worker = Executors.newSingleThreadExecutor();
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void getConfiguration(Promise promise) throws JSONException {
    promise.resolve(new JSONObject().put("payAdapter", true).toString());
  }

  @Override
  public void getStatus(Promise promise) {
    this.main.post(() -> resolveStatus(promise, this));
  }

  @Override
  public void pay(String orderString, Promise promise) {
    // The busy check comes first, so a second call during a payment gets DEVICE_BUSY even when its
    // own input is invalid.
    if (this.busy) {
      promise.reject("DEVICE_BUSY", "操作未完成");
      return;
    }
    // Accepts 1 to 16384 characters; an empty string or one of 20000 characters goes to the else
    // branch and INPUT_INVALID, as does any CR or LF.
    if (orderString.length() != 0 && orderString.length() <= 16384) {
      for (int index = 0; index < orderString.length(); index++) {
        char character = orderString.charAt(index);
        if (character == '\n' || character == '\r') {
          promise.reject("INPUT_INVALID", "操作未完成");
          return;
        }
      }
      Activity activity = this.context.getCurrentActivity();
      if (activity == null) {
        promise.reject("ACTIVITY_UNAVAILABLE", "操作未完成");
        return;
      }
      boolean installed;
      // A NameNotFoundException from the package lookup means the app is absent, so it is folded
      // into not installed.
      try {
        installed = this.installed();
      } catch (PackageManager.NameNotFoundException e) {
        installed = false;
      }
      if (!installed) {
        promise.reject("ALIPAY_NOT_INSTALLED", "操作未完成");
        return;
      }
      this.busy = true;
      this.worker.execute(() -> runPayment(activity, orderString, this, promise));
    } else {
      promise.reject("INPUT_INVALID", "操作未完成");
    }
  }

  @Override
  public void invalidate() {
    this.busy = false;
    this.worker.shutdownNow();
    super.invalidate();
  }

  /**
   * Uses the flags-object overload from API 33 and the int overload below it; returns true only
   * when application info exists and is enabled, and throws when the package is missing.
   */
  private final boolean installed() throws PackageManager.NameNotFoundException {
    ApplicationInfo application;
    if (Build.VERSION.SDK_INT >= 33) {
      application =
          this.context
              .getPackageManager()
              .getPackageInfo("com.eg.android.AlipayGphone", PackageManager.PackageInfoFlags.of(0))
              .applicationInfo;
    } else {
      application =
          this.context
              .getPackageManager()
              .getPackageInfo("com.eg.android.AlipayGphone", 0)
              .applicationInfo;
    }
    return application != null && application.enabled;
  }

  private static void resolveStatus(Promise promise, AlipayModule module) {
    try {
      // installed() throwing for a missing app lands in the inner catch, which reports installed
      // false and omits the sdk key.
      try {
        promise.resolve(
            new JSONObject().put("installed", module.installed()).put("sdk", "15.8.42").toString());
      } catch (Exception e) {
        promise.resolve(new JSONObject().put("installed", false).toString());
      }
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  // 在工作线程中调起支付，结果转回主线程处理。
  private static void runPayment(Activity activity, String orderString, AlipayModule module, Promise promise) {
    try {
      // Only resultStatus is read from the returned map; a missing value becomes an empty string,
      // and any exception here becomes PAY_FAILED.
      String status = new PayTask(activity).payV2(orderString, true).get("resultStatus");
      String resultStatus = status == null ? "" : status;
      JSONObject result = new JSONObject().put("resultStatus", resultStatus);
      module.main.post(() -> finishPayment(module, resultStatus, promise, result));
    } catch (Exception e) {
      module.main.post(() -> failPayment(module, promise));
    }
  }

  private static void finishPayment(AlipayModule module, String resultStatus, Promise promise, JSONObject result) {
    try {
      module.busy = false;
      // Maps 9000 to paid, 6001 to cancelled and 4000 to failed; every other status, including the
      // empty string, falls through to unknown.
      switch (resultStatus) {
        case "9000":
          promise.resolve(result.put("status", "paid").toString());
          return;
        case "6001":
          promise.resolve(result.put("status", "cancelled").toString());
          return;
        case "4000":
          promise.resolve(result.put("status", "failed").toString());
          return;
      }
      promise.resolve(result.put("status", "unknown").toString());
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  private static void failPayment(AlipayModule module, Promise promise) {
    module.busy = false;
    promise.reject("PAY_FAILED", "操作未完成");
  }

  // 以非受检方式原样重新抛出异常。
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
