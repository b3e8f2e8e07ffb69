/*
 * Exercises the DouyinSDKModule, QQSDKModule and AlicomCaptchaModule modules looked up by name in
 * the current React context. It checks what each hands to its SDK classes and how it settles
 * promises or callbacks. module() can first launch MainActivity, which the modules use as their
 * current activity, and keeps it for identity checks. Installed apps are simulated by registering
 * a PackageInfo with Robolectric's package manager. SDK-side results are read from static fields
 * such as DouYinOpenApiFactory.config, Tencent.instance and AlicomCaptcha4Client.latest right
 * after each call.
 */
package com.garlanex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import com.alicom.gtcaptcha4.AlicomCaptcha4Client;
import com.bytedance.sdk.open.aweme.adapter.openevent.OpenTrackerManager;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import im.maka.huiyao.MainActivity;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import testsupport.AppContext;
import testsupport.RecordingPromise;

/** DouyinSDKModule, QQSDKModule, AlicomCaptchaModule, through their SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndSignInModulesTest {
  /**
   * Set only when module() builds MainActivity; tests compare it by identity with the context each
   * SDK received.
   */
  private Activity activity;

  @SuppressWarnings("unchecked")
  private <T extends NativeModule> T module(String name, boolean withActivity) {
    // Building and setting up the activity before the lookup lets the module find a current
    // activity; the false path tests the module with none.
    if (withActivity) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    return (T) AppContext.current().getNativeModule(name);
  }

  private static void install(String packageName) {
    // A PackageInfo with only a package name is enough for the package manager to report that
    // package as installed.
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }

  @Test
  public void douyinInitsSharesAndReportsInstallation() {
    DouyinSDKModule m = module("DouyinSDKModule", true);
    RecordingPromise init = new RecordingPromise(), notThere = new RecordingPromise(), failed = new RecordingPromise(),
        there = new RecordingPromise(), shared = new RecordingPromise();
    // initDouyin resolves true, stores the key and the current activity in the factory config, and
    // starts the open tracker.
    m.initDouyin("aw_key", init);
    assertEquals(true, init.value);
    assertEquals("aw_key", DouYinOpenApiFactory.config.clientKey);
    assertSame(activity, DouYinOpenApiFactory.config.context);
    assertTrue(OpenTrackerManager.started);

    // Before the install, isDouyinInstalled gives false and sharing resolves with a failure
    // message and status 1. After DOUYIN_PACKAGE is installed, the same calls give true and status
    // 0.
    m.isDouyinInstalled(notThere);
    m.shareDouyin("/sdcard/v.mp4", failed);
    install(DouYinOpenApi.DOUYIN_PACKAGE);
    m.isDouyinInstalled(there);
    m.shareDouyin("/sdcard/v.mp4", shared);
    assertEquals(false, notThere.value);
    assertEquals(JavaOnlyArray.of("分享失败", 1.0), failed.value);
    assertEquals(true, there.value);
    assertEquals(JavaOnlyArray.of("分享成功", 0.0), shared.value);
    // The share request carries the given path as its only video path, with shareToType 1.
    assertEquals(List.of("/sdcard/v.mp4"), ((VideoObject) DouYinOpenApi.lastShareRequest.mMediaContent.mMediaObject).mVideoPaths);
    assertEquals(1, DouYinOpenApi.lastShareRequest.shareToType);
  }

  @Test
  public void douyinGuardsResolveOrReject() {
    DouyinSDKModule m = module("DouyinSDKModule", false);
    RecordingPromise emptyId = new RecordingPromise(), noActivity = new RecordingPromise(), emptyPath = new RecordingPromise(),
        shareNoActivity = new RecordingPromise(), installed = new RecordingPromise();
    // With no activity, an empty key still yields INVALID_APP_ID, so the key is checked before the
    // activity. shareDouyin resolves with a message and status 1 for an empty path or a missing
    // activity, rather than rejecting.
    m.initDouyin("", emptyId);
    m.initDouyin("aw_key", noActivity);
    m.shareDouyin("", emptyPath);
    m.shareDouyin("/v.mp4", shareNoActivity);
    m.isDouyinInstalled(installed);
    assertEquals("INVALID_APP_ID", emptyId.code);
    assertEquals("ACTIVITY_NULL", noActivity.code);
    assertEquals(JavaOnlyArray.of("视频路径不能为空", 1.0), emptyPath.value);
    assertEquals(JavaOnlyArray.of("当前Activity为空", 1.0), shareNoActivity.value);
    assertEquals(false, installed.value);
  }

  @Test
  public void qqLoginIsSettledThroughTheActivityResult() throws Exception {
    QQSDKModule m = module("QQSDKModule", true);
    RecordingPromise register = new RecordingPromise(), installed = new RecordingPromise(), login = new RecordingPromise(),
        logout = new RecordingPromise();
    // Login starts on the current activity with scope all and leaves the promise pending until a
    // result arrives.
    m.registerQQ("1101", register);
    m.isQQInstalled(installed);
    m.loginWithQQ(login);
    assertEquals(true, register.value);
    assertEquals(false, installed.value);
    assertSame(activity, Tencent.instance.loginActivity);
    assertEquals("all", Tencent.instance.loginScope);

    // The result returns through MainActivity.onActivityResult with REQUEST_LOGIN; key_response is
    // a JSON string whose access_token resolves the pending login.
    Intent data = new Intent().putExtra("key_response", new JSONObject().put("access_token", "qq-token").put("openid", "o1").toString());
    ((MainActivity) activity).onActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_OK, data);
    assertEquals(1, login.settled);
    assertEquals("qq-token", login.value);
    // logout resolves true and calls the SDK's logout exactly once.
    m.logout(logout);
    assertEquals(true, logout.value);
    assertEquals(1, Tencent.instance.logoutCount);
  }

  /** One login at a time; each terminal answer settles it and frees the next; a warning does not. */
  @Test
  public void qqPendingLoginGuardsAndAnswers() throws Exception {
    QQSDKModule m = module("QQSDKModule", true);
    java.lang.reflect.Field tencent = QQSDKModule.class.getDeclaredField("tencent");
    tencent.setAccessible(true);
    tencent.set(null, null);   // the SDK state is static: as on a fresh start
    RecordingPromise notInit = new RecordingPromise(), emptyId = new RecordingPromise();
    // With no SDK instance, login rejects NOT_INITIALIZED. The valid registerQQ below is needed
    // before any login can start.
    m.loginWithQQ(notInit);
    m.registerQQ("", emptyId);
    assertEquals("NOT_INITIALIZED", notInit.code);
    assertEquals("INVALID_APP_ID", emptyId.code);
    m.registerQQ("1101", new RecordingPromise());

    // Each pair is a terminal answer and its expected rejection code: a cancel, an SDK UiError,
    // JSON without access_token, and a value that is not JSON.
    Object[][] answers = {
        {"cancel", "USER_CANCEL"}, {new UiError(-6, "bad", null), "LOGIN_ERROR"},
        {new JSONObject().put("openid", "o"), "LOGIN_FAILED"}, {"not json", "LOGIN_FAILED"}};
    for (Object[] answer : answers) {
      RecordingPromise p = new RecordingPromise(), second = new RecordingPromise();
      m.loginWithQQ(p);
      m.loginWithQQ(second);
      assertEquals("LOGIN_IN_PROGRESS", second.code);
      // A warning leaves the login pending. Only the terminal callback settles it, and that lets
      // the next round's login start instead of getting LOGIN_IN_PROGRESS.
      Tencent.instance.loginListener.onWarning(1);
      assertEquals(0, p.settled);
      if ("cancel".equals(answer[0])) Tencent.instance.loginListener.onCancel();
      else if (answer[0] instanceof UiError) Tencent.instance.loginListener.onError((UiError) answer[0]);
      else Tencent.instance.loginListener.onComplete(answer[0]);
      assertEquals(String.valueOf(answer[0]), answer[1], p.code);
      assertEquals(1, p.settled);
    }
    // A result for another request, or none pending, reaches nobody.
    QQSDKModule.handleActivityResult(1, Activity.RESULT_OK, new Intent());
    RecordingPromise cancelled = new RecordingPromise();
    m.loginWithQQ(cancelled);
    // A canceled activity result for REQUEST_LOGIN, even with null data, settles the pending login
    // as USER_CANCEL.
    QQSDKModule.handleActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_CANCELED, null);
    assertEquals("USER_CANCEL", cancelled.code);
  }

  @Test
  public void captchaCallbackCarriesTheVerifiedAnswer() throws Exception {
    AlicomCaptchaModule m = module("AlicomCaptchaModule", true);
    List<Object[]> calls = new ArrayList<>();
    // The verification work is posted to the main looper, so idling it creates the client on the
    // current activity and starts one verification.
    m.startCaptchaVerify(args -> calls.add(args));
    ShadowLooper.idleMainLooper();
    AlicomCaptcha4Client client = AlicomCaptcha4Client.latest;
    assertSame(activity, client.context);
    assertEquals(1, client.verifyCount);
    JSONObject answer = new JSONObject().put("captcha_id", "c").put("lot_number", "l").put("pass_token", "p")
        .put("gen_time", "g").put("captcha_output", "o");
    // A success flagged true, with all five fields, calls back once with status "1" plus those
    // fields as strings.
    client.successListener.onSuccess(true, answer.toString());
    assertEquals(JavaOnlyMap.of("status", "1", "captcha_id", "c", "lot_number", "l", "pass_token", "p", "gen_time", "g",
        "captcha_output", "o"), calls.get(0)[0]);
  }

  @Test
  public void captchaAnswersStatusZeroOtherwise() throws Exception {
    AlicomCaptchaModule m = module("AlicomCaptchaModule", false);
    // latest is cleared first so a client left by another test is not mistaken for a new one; with
    // no activity the call still calls back status 0.
    AlicomCaptcha4Client.latest = null;
    List<Object[]> calls = new ArrayList<>();
    m.startCaptchaVerify(args -> calls.add(args));
    ShadowLooper.idleMainLooper();
    assertNull(AlicomCaptcha4Client.latest);   // no activity: no client
    Robolectric.buildActivity(MainActivity.class).setup();
    m.startCaptchaVerify(args -> calls.add(args));
    ShadowLooper.idleMainLooper();
    // A success flagged false and any failure each call back status 0; with the no-activity call,
    // that makes three calls.
    AlicomCaptcha4Client.latest.successListener.onSuccess(false, "{}");
    AlicomCaptcha4Client.latest.failureListener.onFailure("{\"code\":\"-14460\"}");
    assertEquals(3, calls.size());
    for (Object[] call : calls) assertEquals(JavaOnlyMap.of("status", "0"), call[0]);
    // A verified answer missing a field throws back into the SDK, with no callback.
    assertThrows(org.json.JSONException.class,
        () -> AlicomCaptcha4Client.latest.successListener.onSuccess(true, "{\"captcha_id\":\"c\"}"));
    assertEquals(3, calls.size());
  }
}
