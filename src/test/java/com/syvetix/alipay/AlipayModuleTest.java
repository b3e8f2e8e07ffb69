/*
 * Checks the module registered as NativeAlipay: the JSON strings from getStatus and
 * getConfiguration, and pay with its input checks, busy guard and result mapping. module() either
 * launches MainActivity, giving the module a current activity, or only starts the React host,
 * which leaves it without one. An installed Alipay is simulated with PackageInfo records carrying
 * an enabled flag. getStatus settles through the main looper, so status() idles it before reading.
 * The pay test polls in real time while advancing the looper, because pay settles from a worker.
 */
package com.syvetix.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.syvetix.MainApplication;

import im.maka.huiyao.MainActivity;

import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.reactnative.StandInReactContext;
import standin.reactnative.StandInReactHost;
import testsupport.RecordingPromise;

/** NativeAlipay getStatus / getConfiguration and pay, on the real Alipay SDK. */
@RunWith(RobolectricTestRunner.class)
public class AlipayModuleTest {
  /**
   * A well-formed order used wherever the content only has to pass the module's checks; its length
   * is also the base for the 16384-character limit test.
   */
  private static final String ORDER = "app_id=2021000000000000&biz_content=%7B%22out_trade_no%22%3A%22T1%22%7D"
      + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=2025-01-01+00%3A00%3A00&version=1.0&sign=c2lnbg%3D%3D";
  private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

  private AlipayModule module(boolean withActivity) {
    StandInReactHost host = (StandInReactHost) app.getReactHost();
    // Either path yields a current React context to fetch the module from; only the activity path
    // gives the module an activity.
    if (withActivity) Robolectric.buildActivity(MainActivity.class).setup(); else host.start();
    return (AlipayModule) ((StandInReactContext) host.getCurrentReactContext()).getNativeModule("NativeAlipay");
  }

  private void installAlipay(String packageName, boolean enabled) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    // The enabled flag lets tests show that a disabled Alipay counts as not installed.
    info.applicationInfo.enabled = enabled;
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  private static RecordingPromise pay(AlipayModule module, String order) {
    RecordingPromise promise = new RecordingPromise();
    module.pay(order, promise);
    return promise;
  }

  private static Object status(AlipayModule module) {
    RecordingPromise promise = new RecordingPromise();
    module.getStatus(promise);
    // Idling the main looper lets getStatus settle before its value is read.
    shadowOf(Looper.getMainLooper()).idle();
    return promise.value;
  }

  @Test
  public void j08_statusAndConfiguration() throws Exception {
    AlipayModule module = module(false);
    installAlipay("com.eg.android.AlipayGphone", true);
    Object status = status(module);
    RecordingPromise configuration = new RecordingPromise();
    module.getConfiguration(configuration);
    System.out.println("getStatus -> " + status + ", getConfiguration -> " + configuration.value);
    assertEquals("{\"installed\":true,\"sdk\":\"15.8.42\"}", status);
    assertEquals("{\"payAdapter\":true}", configuration.value);
  }

  @Test
  public void statusAsksForExactlyTheAlipayPackage() {
    AlipayModule module = module(false);
    // A package whose name only starts with the Alipay name gives installed false and no sdk key.
    // The exact package installed but disabled still gives installed false, but now includes sdk.
    installAlipay("com.eg.android.AlipayGphoneRC", true);
    assertEquals("{\"installed\":false}", status(module));
    installAlipay("com.eg.android.AlipayGphone", false);
    assertEquals("{\"installed\":false,\"sdk\":\"15.8.42\"}", status(module));
  }

  @Test
  public void j09_payRunsPayTaskOnTheWorkerOneAtATime() throws Exception {
    AlipayModule module = module(true);
    installAlipay("com.eg.android.AlipayGphone", true);
    // PayTask refuses (5000, "repeated request") a payment within 3 s of the last one by
    // SystemClock.elapsedRealtime(); Robolectric's clock starts near 0.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    RecordingPromise payment = pay(module, ORDER);
    // While the first payment runs, a second pay rejects DEVICE_BUSY at once.
    assertEquals("DEVICE_BUSY", pay(module, ORDER).code);
    // pay settles on a worker thread, so this waits up to 60 s of real time, advancing the main
    // looper 20 ms each round to deliver whatever the worker posts to it.
    long end = System.currentTimeMillis() + 60_000;
    while (payment.settled == 0 && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
    System.out.println("pay -> " + payment.value + " (code " + payment.code + "), started activity: "
        + shadowOf(app).getNextStartedActivity());
    assertTrue(payment.resolved());
    JSONObject result = new JSONObject((String) payment.value);
    // Whatever resultStatus the SDK returned, the module adds a status derived from it the way
    // statusOf does.
    assertEquals(statusOf(result.getString("resultStatus")), result.getString("status"));
    assertEquals("INPUT_INVALID", pay(module, "").code); // busy cleared
  }

  private static String statusOf(String resultStatus) {
    switch (resultStatus) {
      case "9000": return "paid";
      case "6001": return "cancelled";
      case "4000": return "failed";
      default: return "unknown";
    }
  }

  @Test
  public void orderChecksRejectBeforeAnythingRuns() {
    AlipayModule module = module(false);
    // longest is exactly 16384 characters. The loop covers empty input, one character past that
    // limit, a trailing line feed and a leading carriage return. Each is rejected INPUT_INVALID,
    // with the input's length as the failure message.
    String longest = ORDER + "a".repeat(16384 - ORDER.length());
    for (String order : new String[] {"", longest + "a", ORDER + "\n", "\r" + ORDER}) {
      assertEquals(order.length() + "", "INPUT_INVALID", pay(module, order).code);
    }
    // At exactly 16384 characters the input checks pass and the missing activity is reported
    // instead, so the limit is inclusive and input checks run before the activity check.
    assertEquals("ACTIVITY_UNAVAILABLE", pay(module, longest).code);
    module = module(true);
    // With an activity, pay rejects ALIPAY_NOT_INSTALLED when Alipay is absent and again when it
    // is installed but disabled.
    assertEquals("ALIPAY_NOT_INSTALLED", pay(module, ORDER).code);
    installAlipay("com.eg.android.AlipayGphone", false);
    assertEquals("ALIPAY_NOT_INSTALLED", pay(module, ORDER).code);
    assertEquals("INPUT_INVALID", pay(module, "").code); // no rejection left the module busy
  }

  @Test
  public void resultStatusMapsToPaidCancelledFailedOrUnknown() throws Exception {
    AlipayModule module = module(false);
    // finishPayment is static and takes the module, the resultStatus, the promise and the SDK
    // result; invoking it directly checks the mapping without running the SDK.
    Method finish = AlipayModule.class.getDeclaredMethod(
        "finishPayment", AlipayModule.class, String.class, Promise.class, JSONObject.class);
    finish.setAccessible(true);
    String[][] cases = {{"9000", "paid"}, {"6001", "cancelled"}, {"4000", "failed"},
        {"8000", "unknown"}, {"6002", "unknown"}, {"", "unknown"}};
    for (String[] c : cases) {
      RecordingPromise promise = new RecordingPromise();
      finish.invoke(null, module, c[0], promise, new JSONObject().put("resultStatus", c[0]));
      // The resolved value is the SDK result with a status key added, e.g. resultStatus 8000 gives
      // status unknown.
      assertEquals("{\"resultStatus\":\"" + c[0] + "\",\"status\":\"" + c[1] + "\"}", promise.value);
    }
  }
}
