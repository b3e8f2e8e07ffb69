/*
 * Drives the module registered as "RNWechatSDK" against the WeChat SDK under Robolectric, fetching
 * it from the app's React context in setUp. Each test first calls registered, which can install a
 * WeChat host package before registerApp, then calls module methods with RecordingPromise objects.
 * Outgoing requests are checked by popping the activities the SDK started in WeChat's package and
 * rebuilding the request from their extras. WeChat's replies are simulated through answer, and
 * events sent to JS are read from ctx.events through event and sorted.
 */
package com.garlanex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.syvetix.MainApplication;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.maka.sgb.wxapi.WXEntryActivity;
import standin.reactnative.StandInReactContext;
import testsupport.AppContext;
import testsupport.RecordingPromise;
import testsupport.WeChatHost;

/** RNWechatSDK as CommonPackage registers it, on the real WeChat SDK. */
@RunWith(RobolectricTestRunner.class)
public class RNWechatSDKModuleTest {
  /**
   * Reassigned in setUp for every test; ctx also keeps the list of emitted events that event
   * reads.
   */
  private MainApplication app;
  private StandInReactContext ctx;
  private RNWechatSDKModule module;

  @Before
  public void setUp() {
    app = (MainApplication) RuntimeEnvironment.getApplication();
    ctx = AppContext.current();
    module = (RNWechatSDKModule) ctx.getNativeModule("RNWechatSDK");
  }

  private RecordingPromise registered(boolean withWeChat) throws Exception {
    // WeChat must be installed before registerApp, because registration answers false when the SDK
    // cannot find it. The same app id later shows up inside outgoing requests.
    if (withWeChat) WeChatHost.install(app);
    RecordingPromise p = new RecordingPromise();
    module.registerApp("wx0123456789abcdef", null, p);
    return p;
  }

  /** What the SDK handed WeChat's channel: the extras of the activity it started in com.tencent.mm. */
  private Intent sentToWeChat(String activity) {
    // Each call consumes the oldest queued intent, so calls must follow the order in which
    // requests were sent.
    Intent sent = shadowOf(app).getNextStartedActivity();
    assertEquals(WeChatHost.PACKAGE + "/" + activity, sent.getComponent().flattenToString());
    return sent;
  }

  private void answer(Object message) {
    // WeChatHost.answer wraps the message in an intent addressed to WXEntryActivity, and
    // handleIntent parses it as if that activity had received it.
    module.handleIntent(WeChatHost.answer(app, WXEntryActivity.class, message));
  }

  @Test
  public void j14_reportsTheSdkAnswersWithoutAndWithWeChat() throws Exception {
    // All six queries run before any assertion, and each promise is read right away, so each
    // settles within the call.
    RecordingPromise reg = registered(false);
    RecordingPromise installed = new RecordingPromise(), url = new RecordingPromise(), support = new RecordingPromise();
    RecordingPromise status = new RecordingPromise(), version = new RecordingPromise(), open = new RecordingPromise();
    module.isWXAppInstalled(installed);
    module.getWXAppInstallUrl(url);
    module.isWXAppSupportApi(support);
    module.getWeChatSDKStatus(status);
    module.getApiVersion(version);
    module.openWXApp(open);
    // WeChat is not installed here: the SDK says no to registration, installation and opening
    assertEquals(false, reg.value);
    assertEquals(false, installed.value);
    assertEquals("https://weixin.qq.com", url.value);
    assertEquals(false, support.value);
    // sorted makes key order irrelevant; apiRegistered is true here even though registerApp itself
    // answered false.
    assertEquals("{apiRegistered=true, appId=wx0123456789abcdef, wxAppInstalled=false, wxAppSupportApi=false}", sorted(status.value));
    assertEquals("6.8.0", version.value);
    assertEquals(false, open.value);

    // The second pass installs WeChat and registers again, so opening now starts an activity in
    // WeChat's package.
    reg = registered(true);
    installed = new RecordingPromise();
    open = new RecordingPromise();
    module.isWXAppInstalled(installed);
    module.openWXApp(open);
    assertEquals("[true, true, true]", java.util.Arrays.asList(reg.value, installed.value, open.value).toString());
    assertEquals(WeChatHost.PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
  }

  @Test
  public void j15_sharesBuildTheirMessagesAndGoOutToWeChat() throws Exception {
    registered(true);
    // Port 0 picks a free port; the server returns an 8x8 PNG so the image and thumbnail downloads
    // get real bytes, and finally stops it even when an assertion fails.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/i.png", ex -> {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
          .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
      ex.sendResponseHeaders(200, png.size());
      ex.getResponseBody().write(png.toByteArray());
      ex.close();
    });
    server.start();
    String image = "http://localhost:" + server.getAddress().getPort() + "/i.png";
    try {
      RecordingPromise text = new RecordingPromise(), link = new RecordingPromise(), img = new RecordingPromise();
      RecordingPromise file = new RecordingPromise(), video = new RecordingPromise(), mini = new RecordingPromise();
      module.sendText("hello", 0, text);
      // Each request is rebuilt from the intent's extras, the same way WeChat would read it.
      SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat("com.tencent.mm.plugin.base.stub.WXEntryActivity").getExtras());
      assertEquals("hello", req.message.description);
      // An HTTP imageUrl is downloaded into imageData, while the fileuri share below passes the
      // path through as imagePath.
      module.shareImage(JavaOnlyMap.of("imageUrl", image, "scene", 1), img);
      req = new SendMessageToWX.Req(sentToWeChat("com.tencent.mm.plugin.base.stub.WXEntryActivity").getExtras());
      assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
      module.shareImage(JavaOnlyMap.of("fileuri", "/sdcard/a.jpg", "scene", 1), file);
      req = new SendMessageToWX.Req(sentToWeChat("com.tencent.mm.plugin.base.stub.WXEntryActivity").getExtras());
      assertEquals("/sdcard/a.jpg", ((WXImageObject) req.message.mediaObject).imagePath);
      module.shareVideo(JavaOnlyMap.of("url", "https://v.example/v.mp4", "title", "t", "scene", 0), video);
      module.shareMiniProgram(JavaOnlyMap.of("webpageUrl", "https://example.org", "userName", "gh_1", "path", "pages/a",
          "withShareTicket", true, "miniProgramType", 0, "thumbImage", image, "scene", 0), mini);
      assertEquals("[true, true, true, true, true]",
          java.util.Arrays.asList(text.value, img.value, file.value, video.value, mini.value).toString());
      // The video and mini-program shares each queued an intent, so this call discards the video's
      // and the next one holds the mini program.
      sentToWeChat("com.tencent.mm.plugin.base.stub.WXEntryActivity");
      req = new SendMessageToWX.Req(sentToWeChat("com.tencent.mm.plugin.base.stub.WXEntryActivity").getExtras());
      // The module appends @app to the given userName, and non-empty thumbData shows the
      // thumbImage URL was downloaded.
      assertEquals("gh_1@app", ((WXMiniProgramObject) req.message.mediaObject).userName);
      assertTrue(req.message.thumbData.length > 0);
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void shareKeys_missingRequiredKeysRejectWithTheMethodsCode_missingImageResolvesTheSdksNo() throws Exception {
    registered(true);
    RecordingPromise link = new RecordingPromise(), img = new RecordingPromise(), video = new RecordingPromise();
    RecordingPromise mini = new RecordingPromise(), noImage = new RecordingPromise();
    // This map has no scene; shareLink and shareVideo both get it, so each must reject on the
    // missing key.
    ReadableMap noScene = JavaOnlyMap.of("url", "https://example.org", "title", "t");
    module.shareLink(noScene, link);
    module.shareImage(JavaOnlyMap.of("fileuri", "/sdcard/a.jpg"), img);
    module.shareVideo(noScene, video);
    // Only userName and scene are given, with no webpageUrl or path.
    module.shareMiniProgram(JavaOnlyMap.of("userName", "gh_1", "scene", 0), mini);
    // no asset of that name in the app: no image data, and the SDK refuses the request
    module.shareImage(JavaOnlyMap.of("imageUrl", "missing.png", "scene", 0), noImage);
    assertEquals("share_link_failed", link.code);
    assertEquals("share_image_failed", img.code);
    assertEquals("share_image_failed", video.code);
    assertEquals("share_miniprogram_failed", mini.code);
    // Unlike the missing-key cases, the missing image does not reject: the promise resolves with
    // the SDK's false.
    assertEquals(false, noImage.value);
  }

  @Test
  public void j16_payGoesOutAndAnswersAndRequestsBecomeEvents() throws Exception {
    registered(true);
    RecordingPromise pay = new RecordingPromise();
    // The PayReq read back from WXPayEntryActivity carries the registered app id, not a value from
    // the map.
    module.pay(JavaOnlyMap.of("partnerId", "p1", "prepayId", "wx201", "package", "Sign=WXPay",
        "nonceStr", "n", "timeStamp", "1700000000", "sign", "s"), pay);
    assertEquals(true, pay.value);
    PayReq sent = new PayReq();
    sent.fromBundle(sentToWeChat("com.tencent.mm.plugin.base.stub.WXPayEntryActivity").getExtras());
    assertEquals("wx0123456789abcdef/wx201", sent.appId + "/" + sent.prepayId);

    // A pay response and then a message request from WeChat are fed in. Each becomes one event in
    // arrival order, with numbers as doubles: type 5 for the pay response, 3 for the request.
    PayResp resp = new PayResp();
    resp.errCode = BaseResp.ErrCode.ERR_OK;
    resp.returnKey = "rk";
    answer(resp);
    answer(new GetMessageFromWX.Req());
    assertEquals("WeChat_Resp {errCode=0.0, errStr=, returnKey=rk, type=5.0}", event(0));
    assertEquals("WeChat_Req {type=3.0}", event(1));
  }

  private String event(int i) {
    // Index i is the position in the order of emission; the result is the event name, a space,
    // then the payload with sorted keys.
    Object[] e = ctx.events.get(i);
    return e[0] + " " + sorted(e[1]);
  }

  private static String sorted(Object map) {
    // A TreeMap copy makes toString list keys alphabetically, so the expected strings do not
    // depend on hash order.
    return new java.util.TreeMap<>(((JavaOnlyMap) map).toHashMap()).toString();
  }

  @Test
  public void j17_signInSettledByTheAnswerOrTheTimeout_oneAtATime() throws Exception {
    registered(true);
    RecordingPromise first = new RecordingPromise(), second = new RecordingPromise(), late = new RecordingPromise();
    // The empty scope goes out as snsapi_userinfo. The second call, made while the first is
    // pending, is refused with auth_in_progress and sends nothing, so the only queued intent holds
    // s1.
    module.sendAuthRequest("", "s1", first);
    module.sendAuthRequest("snsapi_userinfo", "s2", second);
    SendAuth.Req sent = new SendAuth.Req(sentToWeChat("com.tencent.mm.plugin.base.stub.WXEntryActivity").getExtras());
    assertEquals("snsapi_userinfo/s1", sent.scope + "/" + sent.state);
    assertEquals(0, first.settled);
    assertEquals("auth_in_progress", second.code);
    // The answer for s1 resolves the first promise with code, state, country and lang, and is also
    // emitted as a WeChat_Resp event of type 1.
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.code = "C0DE";
    resp.state = "s1";
    answer(resp);
    assertEquals("{code=C0DE, country=, lang=, state=s1}", sorted(first.value));
    assertEquals("WeChat_Resp {code=C0DE, country=, errCode=0.0, errStr=, lang=, state=s1, type=1.0}", event(0));

    // Once the first request is settled a new one is accepted, and it has a 30000 ms timeout on
    // the main looper: 29999 ms leaves it pending, and one more millisecond rejects it with
    // timeout.
    module.sendAuthRequest("", "s3", late);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29_999));
    assertEquals(0, late.settled);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals("timeout", late.code);
  }

  @Test
  public void authErrors_mapToTheirCodes_withoutWeChatTheRequestFailsAtOnce() throws Exception {
    RecordingPromise absent = new RecordingPromise();
    registered(false);
    // Without WeChat the request cannot go out, so it rejects send_failed at once, with no answer
    // needed.
    module.sendAuthRequest("", "s", absent);
    assertEquals("send_failed", absent.code);
    registered(true);
    // Each answer settles the pending request, so the next sendAuthRequest in the loop is not
    // refused as in progress. -1 and -6 both map to auth_failed.
    int[] errors = {-1, -2, -3, -4, -5, -6};
    StringBuilder codes = new StringBuilder();
    for (int err : errors) {
      RecordingPromise p = new RecordingPromise();
      module.sendAuthRequest("", "s", p);
      SendAuth.Resp resp = new SendAuth.Resp();
      resp.errCode = err;
      answer(resp);
      codes.append(err).append('=').append(p.code).append(' ');
    }
    assertEquals("-1=auth_failed -2=user_cancel -3=send_failed -4=auth_deny -5=unsupported -6=auth_failed ",
        codes.toString());
  }
}
