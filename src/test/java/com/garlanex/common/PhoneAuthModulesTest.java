/*
 * Tests AliPhoneAuthModule and RNAliCloudPhoneVerifyModule against PhoneNumberAuthHelper, whose
 * static instance exposes what the modules set on it: listener, key, context, timeouts, UI config
 * and carrier name. The test calls that listener by hand to play the SDK's answers. Most module
 * calls post their work to the main thread, so idled runs the looper before the results are
 * checked. Calls made before init reject with a fixed message. After init, token results either
 * settle the waiting promise or arrive in ctx.events as AliCloudPhoneVerify_Event payloads.
 */
package com.garlanex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import im.maka.huiyao.MainActivity;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import standin.reactnative.StandInReactContext;
import testsupport.AppContext;
import testsupport.RecordingPromise;

/** AliPhoneAuthModule, RNAliCloudPhoneVerifyModule, through the number sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAuthModulesTest {
  private static final String EVENT = "AliCloudPhoneVerify_Event";
  private Activity activity;
  private StandInReactContext ctx;

  @SuppressWarnings("unchecked")
  private <T extends NativeModule> T module(String name, boolean withActivity) {
    // The activity is kept so tests can check that the modules pass this same activity to the
    // helper as its login context.
    if (withActivity) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ctx = AppContext.current();
    return (T) ctx.getNativeModule(name);
  }

  private static RecordingPromise idled(RecordingPromise p) {
    ShadowLooper.idleMainLooper();
    return p;
  }

  private static ReadableMap map(RecordingPromise p) {
    assertNull(p.message, p.code);
    return (ReadableMap) p.value;
  }

  @Test
  public void aliPhoneAuthInitsStartsAndIsDestroyed() {
    AliPhoneAuthModule m = module("AliPhoneAuthModule", true);
    RecordingPromise early = new RecordingPromise(), init = new RecordingPromise(), start = new RecordingPromise();
    // Before initPhoneAuth no helper exists, so the call rejects at once with this message.
    m.startPhoneAuth(early);
    assertEquals("请先调用initPhoneAuth初始化", early.message);
    m.initPhoneAuth("secret", init);
    assertEquals("初始化成功", map(idled(init)).getString("message"));
    PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.instance;
    // The secret reaches the helper unchanged as its SDK info.
    assertEquals("secret", helper.authSDKInfo);

    m.startPhoneAuth(start);
    idled(start);
    assertSame(activity, helper.loginContext);
    // startPhoneAuth passes a fixed 5000 ms timeout to the helper.
    assertEquals(5000, helper.loginTimeout);
    // The token settles startPhoneAuth's promise; init's was settled once, by init.
    helper.listener.onTokenSuccess("token-1");
    assertEquals(1, init.settled);
    assertEquals("token-1", map(start).getString("token"));

    Object initListener = helper.listener;
    RecordingPromise listen = new RecordingPromise(), destroy = new RecordingPromise(), after = new RecordingPromise(),
        listenAfter = new RecordingPromise();
    m.setAuthListener(listen);
    assertEquals("success", map(listen).getString("status"));
    // setAuthListener replaces init's listener with a new one.
    assertNotSame(initListener, helper.listener);
    m.destroy(destroy);
    // After destroy, both calls that need the helper reject with ERROR.
    m.startPhoneAuth(after);
    m.setAuthListener(listenAfter);
    assertEquals("销毁成功", map(destroy).getString("message"));
    assertEquals("ERROR", after.code);
    assertEquals("ERROR", listenAfter.code);
  }

  @Test
  public void aliPhoneAuthInitRejectsWithoutAnActivity() {
    AliPhoneAuthModule m = module("AliPhoneAuthModule", false);
    RecordingPromise init = new RecordingPromise();
    m.initPhoneAuth("secret", init);
    // Without a current activity, init rejects with this message after the posted work runs.
    assertEquals("当前Activity为空", idled(init).message);
  }

  @Test
  public void verifyModuleChecksTheEnvironmentAndEmitsTheLoginResult() {
    RNAliCloudPhoneVerifyModule m = module("RNAliCloudPhoneVerify", true);
    RecordingPromise init = new RecordingPromise(), env = new RecordingPromise(), token = new RecordingPromise();
    m.initSDK("key", init);
    assertEquals(true, idled(init).value);
    PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.instance;
    assertEquals("key", helper.authSDKInfo);

    m.checkEnvAvailable(env);
    idled(env);
    // The environment check passes type 2 to the SDK.
    assertEquals(2, helper.checkEnvType);
    helper.carrierName = "CMCC";
    helper.listener.onTokenSuccess("{\"code\":\"600024\",\"msg\":\"终端支持认证\"}");
    // A 600024 answer resolves the check as available, and the raw carrier name CMCC is reported
    // as CHINA_MOBILE.
    assertEquals(JavaOnlyMap.of("isAvailable", true, "message", "环境支持一键登录", "carrierType", "CHINA_MOBILE"), env.value);

    // number verification asks the SDK for a verify token, not for the login page's
    m.getVerifyToken(3000, token);
    assertEquals("pending", map(idled(token)).getString("status"));
    // The timeout given to getVerifyToken reaches the helper unchanged; the call itself resolves
    // "pending" before any token arrives.
    assertEquals(3000, helper.verifyTimeout);
    helper.listener.onTokenSuccess("{\"code\":\"600000\",\"token\":\"T1\",\"msg\":\"ok\"}");
    assertArrayEquals(new Object[]{EVENT, JavaOnlyMap.of("type", "loginResult",
        "data", JavaOnlyMap.of("resultCode", "600000", "token", "T1", "msg", "ok"))}, ctx.events.get(0));
    // After the login result is emitted, the login page is closed and the helper's listener is
    // cleared.
    assertFalse(helper.loginPageOpen);
    assertNull(helper.listener);

    // after a finished login the next check listens again; its failure settles it as unavailable
    RecordingPromise again = new RecordingPromise();
    // The listener was cleared after the last login, so this check must install one again, or the
    // next line would fail on a null listener.
    m.checkEnvAvailable(again);
    idled(again);
    // A failure resolves, not rejects: isAvailable is false, the SDK's msg becomes the message,
    // and the carrier comes from the helper as before.
    helper.listener.onTokenFailed("{\"code\":\"600008\",\"msg\":\"移动网络未开启\"}");
    assertEquals(JavaOnlyMap.of("isAvailable", false, "message", "移动网络未开启", "carrierType", "CHINA_MOBILE"), again.value);

    RecordingPromise accelerate = new RecordingPromise(), hide = new RecordingPromise(), cancel = new RecordingPromise(),
        carrier = new RecordingPromise();
    m.accelerateLoginPage(3000, accelerate);
    m.hideLoginLoading(hide);
    m.cancelLoginVC(cancel);
    m.getCurrentCarrierName(carrier);
    // A single looper run carries out all four posted calls before the asserts.
    ShadowLooper.idleMainLooper();
    assertEquals("success", map(accelerate).getString("status"));
    assertTrue(helper.loginLoadingHidden);
    assertEquals("关闭授权页面成功", map(cancel).getString("message"));
    assertEquals("CMCC", map(carrier).getString("carrierName"));
  }

  /** Guards before initSDK, the SDK's answers as events, and the carrier names. */
  @Test
  public void verifyModuleGuardsAndEventPayloads() {
    RNAliCloudPhoneVerifyModule m = module("RNAliCloudPhoneVerify", true);
    RecordingPromise[] early = {new RecordingPromise(), new RecordingPromise(), new RecordingPromise(),
        new RecordingPromise(), new RecordingPromise(), new RecordingPromise(), new RecordingPromise()};
    m.checkEnvAvailable(early[0]);
    m.getVerifyToken(1, early[1]);
    m.accelerateLoginPage(1, early[2]);
    m.getLoginToken(new JavaOnlyMap(), 1, early[3]);
    m.hideLoginLoading(early[4]);
    m.cancelLoginVC(early[5]);
    m.getCurrentCarrierName(early[6]);
    // Each of the seven calls rejects with the same message before initSDK.
    for (RecordingPromise p : early) assertEquals("请先调用initSDK初始化", p.message);
    RecordingPromise empty = new RecordingPromise();
    // An empty key rejects with its own message.
    m.initSDK("", empty);
    assertEquals("SecretKey不能为空", empty.message);

    m.initSDK("key", new RecordingPromise());
    ShadowLooper.idleMainLooper();
    PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.instance;
    helper.listener.onTokenFailed("{\"code\":\"700000\",\"msg\":\"用户取消\"}");
    // The answers are a cancel failure, text that is not JSON, a 600001 success and an empty
    // object. Only three events follow: 600001 emits none, and unparsable text becomes an event
    // with resultCode 600011 and no token.
    helper.listener.onTokenSuccess("not json");
    helper.listener.onTokenSuccess("{\"code\":\"600001\"}");   // page shown: no event
    helper.listener.onTokenFailed("{}");
    // The empty object still produces a failed event, with empty strings for the missing code and
    // msg.
    assertEquals(3, ctx.events.size());
    assertEquals(JavaOnlyMap.of("type", "failed", "data", JavaOnlyMap.of("resultCode", "700000", "msg", "用户取消")), ctx.events.get(0)[1]);
    ReadableMap parseError = ((ReadableMap) ctx.events.get(1)[1]).getMap("data");
    assertEquals("600011", parseError.getString("resultCode"));
    assertFalse(parseError.hasKey("token"));
    assertEquals(JavaOnlyMap.of("type", "failed", "data", JavaOnlyMap.of("resultCode", "", "msg", "")), ctx.events.get(2)[1]);

    // CTCC and CUCC map to their carrier types, and any other name, null included, maps to
    // UNKNOWN. getCurrentCarrierName returns the raw name, or UNKNOWN when it is null.
    String[][] carriers = {{"CTCC", "CHINA_TELECOM"}, {"CUCC", "CHINA_UNICOM"}, {"OTHER", "UNKNOWN"}, {null, "UNKNOWN"}};
    for (String[] c : carriers) {
      helper.carrierName = c[0];
      RecordingPromise env = new RecordingPromise(), name = new RecordingPromise();
      m.checkEnvAvailable(env);
      m.getCurrentCarrierName(name);
      ShadowLooper.idleMainLooper();
      // Each check waits for an answer; this success settles it so the carrier type can be read.
      helper.listener.onTokenSuccess("{\"code\":\"600024\"}");
      assertEquals(c[1], map(env).getString("carrierType"));
      assertEquals(c[0] == null ? "UNKNOWN" : c[0], map(name).getString("carrierName"));
    }
  }

  @Test
  public void loginPageConfigIsBuiltFromTheUiConfig() {
    RNAliCloudPhoneVerifyModule m = module("RNAliCloudPhoneVerify", true);
    m.initSDK("key", new RecordingPromise());
    ShadowLooper.idleMainLooper();
    PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.instance;
    // The config has a null navTitle, an unparsable text colour, a six-digit colour, an
    // eight-digit colour with alpha, and font sizes given as doubles.
    JavaOnlyMap ui = JavaOnlyMap.of("navTitle", null, "numberColor", "#333333", "numberFont", 20.0,
        "loginBtnText", "登录", "loginBtnTextColor", "not a colour", "loginBtnBgColor", "#FF0000",
        "sloganText", "S", "sloganTextColor", "#80FFFFFF", "sloganFontSize", 12.0);
    RecordingPromise page = new RecordingPromise();
    m.getLoginToken(ui, 4000, page);
    assertEquals("pending", map(idled(page)).getString("status"));
    Map<String, Object> values = helper.authUIConfig.values;
    // The navigation bar is hidden even though the default title text is still set.
    assertEquals(true, values.get("navHidden"));
    assertEquals("手机号快捷登录", values.get("navText"));
    assertEquals("loginlogo", values.get("logoImgPath"));
    assertEquals(80, values.get("logoWidth"));
    // #RRGGBB gets full alpha (0xFF333333); #80FFFFFF below keeps its own 0x80. Sizes 20.0 and
    // 12.0 arrive as the ints 20 and 12.
    assertEquals(0xFF333333, values.get("numberColor"));
    assertEquals(20, values.get("numberSize"));
    assertEquals("登录", values.get("logBtnText"));
    assertFalse(values.containsKey("logBtnTextColor"));   // unparsable: left to the SDK's default
    assertEquals("login_btn_bg", values.get("logBtnBackgroundPath"));
    assertEquals(0x80FFFFFF, values.get("sloganTextColor"));
    assertEquals(12, values.get("sloganTextSize"));
    // Both image names must resolve to drawable resources of the app that load as bitmaps.
    for (String path : new String[] {"logoImgPath", "logBtnBackgroundPath"}) {
      String name = (String) values.get(path);
      int id = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
      assertTrue(name, id != 0 && activity.getDrawable(id) instanceof BitmapDrawable);
    }
    assertSame(activity, helper.loginContext);
    assertEquals(4000, helper.loginTimeout);

    // The config is cleared so the next call's config is checked alone.
    helper.authUIConfig = null;
    RecordingPromise bare = new RecordingPromise(), badFont = new RecordingPromise();
    m.getLoginToken(new JavaOnlyMap(), 4000, bare);
    idled(bare);
    // With no UI keys only these four defaults are set, in this order.
    assertEquals(java.util.List.of("navHidden", "logoImgPath", "logoWidth", "logoHeight"),
        new java.util.ArrayList<>(helper.authUIConfig.values.keySet()));
    // A font size given as text makes the whole call reject with ERROR, and the message starts
    // with this prefix.
    m.getLoginToken(JavaOnlyMap.of("numberFont", "big"), 4000, badFont);
    assertEquals("ERROR", idled(badFont).code);
    assertTrue(badFont.message.startsWith("获取LoginToken失败"));
  }
}
