package com.garlanex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import im.maka.huiyao.MainActivity;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import testsupport.AppContext;
import testsupport.RecordingPromise;

/** AliPayModule on the real Alipay SDK (no Alipay app, no network here). */
@RunWith(RobolectricTestRunner.class)
public class AliPayModuleTest {

  private static AliPayModule module(boolean withActivity) {
    if (withActivity) Robolectric.buildActivity(MainActivity.class).setup();
    return (AliPayModule) AppContext.current().getNativeModule("AliPayModule");
  }

  private static void await(RecordingPromise p) throws InterruptedException {
    for (int i = 0; i < 600 && p.settled == 0; i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
  }

  @Test
  public void payRunsTheSdkAndMapsWhatItReturns() throws Exception {
    AliPayModule m = module(true);
    // The SDK refuses a pay within 3 s of the last (SystemClock): a device has been up longer than
    // Robolectric's clock, which starts at 100 ms.
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    RecordingPromise first = new RecordingPromise();
    RecordingPromise second = new RecordingPromise();
    m.pay("app_id=2021000000000000&method=alipay.trade.app.pay&sign=abc", first);
    await(first);
    m.pay("app_id=2021000000000000&method=alipay.trade.app.pay&sign=abc", second);
    await(second);
    // Second attempt inside the SDK's 3 s window: 5000 "重复请求", no branch of its own.
    assertEquals("PAY_UNKNOWN", second.code);
    assertEquals("5000", second.userInfo.getString("resultStatus"));
    // First attempt: no Alipay app, so the SDK's H5 cashier asks mobilegw.alipay.com, which does
    // not resolve here; the SDK answers 4000.
    assertEquals(1, first.settled);
    assertEquals("PAY_FAILED", first.code);
    assertEquals("4000", first.userInfo.getString("resultStatus"));
    assertEquals("订单支付失败", first.userInfo.getString("message"));

    RecordingPromise installed = new RecordingPromise();
    m.isAliPayInstalled(installed);
    assertEquals(true, installed.value);
  }

  @Test
  public void withoutAnActivityBothReject() {
    AliPayModule m = module(false);
    RecordingPromise pay = new RecordingPromise();
    RecordingPromise installed = new RecordingPromise();
    m.pay("order", pay);
    m.isAliPayInstalled(installed);
    assertEquals("ACTIVITY_NULL", pay.code);
    assertEquals("ACTIVITY_NULL", installed.code);
  }

  /** The mapping of the statuses the SDK cannot be made to return here. */
  @Test
  public void statusCodesMapToResolveOrReject() throws Exception {
    AliPayModule m = module(false);
    Method handle = AliPayModule.class.getDeclaredMethod("handlePayResult", Map.class, com.facebook.react.bridge.Promise.class);
    handle.setAccessible(true);
    String[][] cases = {{"9000", null}, {"8000", null}, {"4000", "PAY_FAILED"}, {"6001", "PAY_CANCEL"},
        {"6002", "PAY_NETWORK_ERROR"}, {"6004", "PAY_UNKNOWN_ERROR"}, {"6005", "PAY_OTHER_ERROR"},
        {"9001", "PAY_UNKNOWN"}, {null, "PAY_UNKNOWN"}};
    for (String[] c : cases) {
      Map<String, String> result = new HashMap<>();
      if (c[0] != null) result.put("resultStatus", c[0]);
      result.put("result", "r");
      RecordingPromise p = new RecordingPromise();
      handle.invoke(m, result, p);
      assertEquals(c[0], c[1], p.code);
      com.facebook.react.bridge.ReadableMap map = c[1] == null
          ? (com.facebook.react.bridge.ReadableMap) p.value : p.userInfo;
      assertEquals(c[0] == null ? "" : c[0], map.getString("resultStatus"));
      assertEquals("", map.getString("memo"));
      assertTrue(map.hasKey("message"));
    }
  }
}
