/*
 * Drives the NativeWechat module through the registered React context the way JavaScript calls it.
 * In this build the identity check refuses send, pay and auth with CHANNEL_UNAVAILABLE. The logic
 * behind that check is reached instead by writing the module's private session fields through
 * reflection: paySession, pendingAuth and authState, or pending for a send. The SDK's responses
 * are then delivered either straight to onResp or as real intents to the WeChat entry activities,
 * which forward them to the live module held in WechatModule.current. Payment outcomes arrive as
 * strings in results; sign-ins and sends settle a RecordingPromise or the receipt's callback.
 */
package com.syvetix.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.wechat.bridge.PaymentSession;
import app.wechat.bridge.PendingPayment;
import app.wechat.bridge.PendingRequest;
import app.wechat.bridge.WechatMessageFactory;

import com.facebook.react.bridge.Promise;
import com.syvetix.MainApplication;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import im.maka.huiyao.MainActivity;

import java.lang.reflect.Field;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.reactnative.StandInReactContext;
import standin.reactnative.StandInReactHost;
import testsupport.RecordingPromise;

/**
 * NativeWechat as the app registers it (ImageEditorPackage(3)), called as JS calls it. The
 * identity check keeps this build unbound, so send/pay/auth stop at CHANNEL_UNAVAILABLE; what lies
 * behind it is reached by starting a payment, sign-in or send in the module's own session fields.
 */
@RunWith(RobolectricTestRunner.class)
public class WechatModuleTest {
  /**
   * A complete pay request. The size test swaps its 10-character package value "Sign=WXPay" for
   * filler to build an over-long copy.
   */
  static final String PAY = "{\"partnerId\":\"1900000109\",\"prepayId\":\"wx201410272009395522657a690389285100\","
      + "\"package\":\"Sign=WXPay\",\"nonceStr\":\"5K8264ILTKCH16CQ2502SI8ZNMTM67VS\",\"timeStamp\":\"1412000000\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\"}";
  MainApplication app;
  ActivityController<MainActivity> activity;
  StandInReactHost host;
  WechatModule module;
  /**
   * Payment outcome strings in the order the session reports them; several tests compare the whole
   * list so that a duplicate or missing settlement shows up.
   */
  final List<String> results = new ArrayList<>();

  @Before
  public void setUp() {
    app = (MainApplication) RuntimeEnvironment.getApplication();
    // MainActivity is set up before the module is fetched, so the current React context exists and
    // has an activity.
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    host = (StandInReactHost) app.getReactHost();
    module = (WechatModule) ((StandInReactContext) host.getCurrentReactContext()).getNativeModule("NativeWechat");
    // Runs anything posted during startup so that each test begins with an idle looper.
    ShadowLooper.idleMainLooper();
  }

  /**
   * Idles after the call so rejections or resolutions the module posts to the main looper are
   * visible on the returned promise.
   */
  RecordingPromise call(Consumer<Promise> method) {
    RecordingPromise promise = new RecordingPromise();
    method.accept(promise);
    ShadowLooper.idleMainLooper();
    return promise;
  }

  /**
   * Reads, and with set true first writes, a private field of the module by reflection; the
   * field's value after the write is returned.
   */
  Object field(String name, Object value, boolean set) throws Exception {
    Field field = WechatModule.class.getDeclaredField(name);
    field.setAccessible(true);
    if (set) field.set(module, value);
    return field.get(module);
  }

  /** A pay attempt started in the module's own session, as pay() starts it once past the identity check. */
  PaymentSession startPayment(String prepayId, String nonce) throws Exception {
    // The session object is the module's own, so timers and answers the module handles reach it.
    // The callback returns Unit.INSTANCE because it is called as a Kotlin function.
    PaymentSession session = (PaymentSession) field("paySession", null, false);
    session.start(prepayId, nonce, result -> { results.add((String) result); return Unit.INSTANCE; });
    return session;
  }

  /** A sign-in waiting as auth() leaves it once past the identity check. */
  RecordingPromise startAuth(String state) throws Exception {
    RecordingPromise promise = new RecordingPromise();
    // Writing both fields makes onResp treat the module as waiting for a sign-in whose state is
    // the one given.
    field("pendingAuth", promise, true);
    field("authState", state, true);
    return promise;
  }

  /** WeChat's answer as the SDK's own channel builds it (MMessageActV2 with the response's toBundle), to an entry activity. */
  Intent fromWechat(Class<? extends Activity> entry, BaseResp response) {
    Bundle bundle = new Bundle();
    // The response's own toBundle fills the extras, so the entry activity sees the same fields the
    // SDK writes.
    response.toBundle(bundle);
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = app.getPackageName();
    args.targetClassName = entry.getName();
    args.content = "weixin://sendresp";
    args.bundle = bundle;
    args.flags = MMessageActV2.Args.INVALID_FLAGS;
    // send must report true; otherwise no activity start is recorded and getNextStartedActivity
    // would return null.
    assertTrue(MMessageActV2.send(app, args));
    // The token extra is added to the captured intent before it is handed to the entry activity.
    return shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
  }

  static PayResp payResp(int errCode, String prepayId, String extData) {
    PayResp response = new PayResp();
    response.errCode = errCode;
    response.prepayId = prepayId;
    response.extData = extData;
    return response;
  }

  @Test
  public void getStatusAndGetConfigurationReportTheRealChecks() {
    // The unbound build reports every flag false, and an empty appId in the configuration.
    assertEquals("{\"configured\":false,\"installed\":false,\"enabled\":false,\"authSupported\":false,\"miniSupported\":false}",
        call(module::getStatus).value);
    assertEquals("{\"configured\":false,\"shareAdapter\":false,\"payAdapter\":false,\"appId\":\"\"}",
        call(module::getConfiguration).value);
  }

  @Test
  public void sendStopsAtTheIdentityCheck() {
    RecordingPromise link = call(p -> module.send("{\"kind\":\"link\",\"scene\":0,\"url\":\"https://example.com\"}", p));
    // The code and the settle count are joined so one assertion shows both: one rejection,
    // delivered once.
    assertEquals("CHANNEL_UNAVAILABLE 1", link.code + " " + link.settled);
  }

  @Test
  public void payStopsAtTheIdentityCheckAfterItsSizeLimit() {
    assertEquals("CHANNEL_UNAVAILABLE", call(p -> module.pay(PAY, p)).code);
    // PAY loses its 10 package characters and gains 8193 − length + 10 filler characters, giving
    // exactly 8193. That copy is refused as INPUT_INVALID instead of reaching the identity check.
    String big = PAY.replace("Sign=WXPay", new String(new char[8193 - PAY.length() + 10]).replace('\0', 'x'));
    assertEquals(8193, big.length());
    assertEquals("INPUT_INVALID", call(p -> module.pay(big, p)).code);
  }

  @Test
  public void authStopsAtTheIdentityCheckAndCancelEndsAWaitingSignIn() throws Exception {
    assertEquals("CHANNEL_UNAVAILABLE", call(module::auth).code);
    RecordingPromise waiting = startAuth("s1");
    // Cancel rejects the waiting sign-in once and clears pendingAuth.
    module.cancel();
    ShadowLooper.idleMainLooper();
    assertEquals("AUTH_CANCELLED 1", waiting.code + " " + waiting.settled);
    assertNull(field("pendingAuth", null, false));
  }

  @Test
  public void entryActivitiesHandWechatsAnswerToTheLiveModule() throws Exception {
    call(module::getStatus); // creates the module's WeChat API, as every entry point does
    ShadowLog.clear();
    startPayment("pp1", "n1");
    // A successful pay answer whose prepayId and nonce match is handed through the entry activity
    // to the module. The activity finishes and the session reports "paid".
    Activity pay = Robolectric.buildActivity(WXPayEntryActivity.class, fromWechat(WXPayEntryActivity.class, payResp(0, "pp1", "n1"))).create().get();
    ShadowLooper.idleMainLooper();
    assertTrue(pay.isFinishing());
    assertEquals("[paid]", results.toString());
    // The SDK's own log line shows the intent went through the module's WeChat API rather than
    // being dropped.
    assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(l -> l.msg.equals("handleIntent, cmd = 5")));

    RecordingPromise auth = startAuth("state1");
    SendAuth.Resp signIn = new SendAuth.Resp();
    signIn.code = "CODE";
    signIn.state = "state1";
    // The answer's state matches authState, so the sign-in resolves with the code and state as
    // JSON.
    Robolectric.buildActivity(WXEntryActivity.class, fromWechat(WXEntryActivity.class, signIn)).create();
    ShadowLooper.idleMainLooper();
    assertEquals(new JSONObject("{\"code\":\"CODE\",\"state\":\"state1\"}").toString(), auth.value);
  }

  @Test
  public void entryActivitiesDropTheAnswerWhenTheModuleIsCollectedOrGone() throws Exception {
    call(module::getStatus);
    startPayment("pp1", "n1");
    WechatModule.current = new WeakReference<>(null); // what the collector leaves
    ShadowLog.clear();
    Robolectric.buildActivity(WXPayEntryActivity.class, fromWechat(WXPayEntryActivity.class, payResp(0, "pp1", "n1"))).create();
    ShadowLooper.idleMainLooper();
    // With the weak reference emptied, the entry activity has no module to hand the intent to; the
    // SDK log stays empty.
    assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").isEmpty());
    WechatModule.current = new WeakReference<>(module);
    host.destroy("test", null); // the host going away ends the attempt and lets go of the module
    ShadowLooper.idleMainLooper();
    assertNull(WechatModule.current);
    // Destroying the host clears current and ends the open payment as "unknown".
    assertEquals("[unknown]", results.toString());
  }

  @Test
  public void payAnswersMatchByNonceOrByAnUnsettledPrepayIdAndSettleOnce() throws Exception {
    // First attempt pp1/n1. The answer with nonce "other" and the one with prepayId pp2 and nonce
    // n1 are both ignored. The answer with an empty prepayId and nonce n1 settles it as
    // "cancelled" (errCode -2), and the later exact match finds it already settled.
    startPayment("pp1", "n1");
    module.onResp(payResp(0, "pp1", "other"));
    module.onResp(payResp(0, "pp2", "n1"));
    module.onResp(payResp(-2, "", "n1"));
    module.onResp(payResp(0, "pp1", "n1"));
    ShadowLooper.idleMainLooper();
    startPayment("pp2", "n2");
    // A null nonce with the unsettled prepayId pp2 settles the second attempt as "failed" (errCode
    // -1).
    module.onResp(payResp(-1, "pp2", null));
    ShadowLooper.idleMainLooper();
    startPayment("pp2", "n3"); // the same order again: a bare prepayId answer is no longer trusted
    // pp2 has been settled already, so this answer with an empty nonce is ignored and adds nothing
    // to results.
    module.onResp(payResp(0, "pp2", ""));
    ShadowLooper.idleMainLooper();
    assertEquals("[cancelled, failed]", results.toString());
  }

  @Test
  public void oneOperationAtATime() throws Exception {
    startPayment("pp1", "n1");
    // While a payment is open, send, pay and auth are all refused as busy before any other check.
    assertEquals("DEVICE_BUSY", call(p -> module.send("{}", p)).code);
    assertEquals("DEVICE_BUSY", call(p -> module.pay(PAY, p)).code);
    assertEquals("DEVICE_BUSY", call(module::auth).code);
    module.cancel(); // leaves a payment alone
    ShadowLooper.idleMainLooper();
    // Cancel ends only a sign-in; the open payment reports nothing.
    assertTrue(results.isEmpty());
  }

  @Test
  public void paymentEnds15SecondsAfterComingBackOrAfter90Seconds() throws Exception {
    startPayment("pp1", "n1");
    activity.pause().stop();
    // The app is in the background for 60 s; the payment must not end while it is away.
    ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
    activity.restart().resume();
    // Nothing has settled 1499 ms after the return; the single further millisecond brings the
    // count to 1500 ms.
    ShadowLooper.idleMainLooper(1499, TimeUnit.MILLISECONDS);
    assertTrue(results.isEmpty());
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
    startPayment("pp2", "n2");
    // After 89999 ms only one "unknown" is listed, the first attempt's. The second attempt ends at
    // exactly 90000 ms, 1 ms later.
    ShadowLooper.idleMainLooper(89999, TimeUnit.MILLISECONDS);
    assertEquals("[unknown]", results.toString());
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
    assertEquals("[unknown, unknown]", results.toString());
  }

  @Test
  public void signInNeedsItsOwnStateAndAnOkCode() throws Exception {
    RecordingPromise other = startAuth("s1");
    SendAuth.Resp response = new SendAuth.Resp();
    response.code = "CODE";
    response.state = "s2";
    // A state of s2 against the expected s1 rejects the sign-in as AUTH_FAILED even though the
    // code is present.
    module.onResp(response);
    ShadowLooper.idleMainLooper();
    RecordingPromise cancelled = startAuth("s3");
    response.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
    response.state = "s3";
    module.onResp(response);
    // The repeated cancel answer finds nothing waiting, so the promise is settled only once.
    module.onResp(response);
    ShadowLooper.idleMainLooper();
    assertEquals("AUTH_FAILED AUTH_CANCELLED 1", other.code + " " + cancelled.code + " " + cancelled.settled);
  }

  @Test
  public void aSendIsSettledOnlyByItsOwnAnswer() throws Exception {
    // The transaction id ties a send to its answer; the receipt is prepared with this id.
    String tx = "0123456789abcdef0123456789abcdef";
    List<String> settled = new ArrayList<>();
    PendingPayment receipt = new PendingPayment(app, WechatMessageFactory.prepareRequest(app,
        new JSONObject("{\"kind\":\"link\",\"scene\":0,\"url\":\"https://example.com\"}"), tx),
        (code, cancelled) -> { settled.add(code + " " + cancelled); return Unit.INSTANCE; });
    field("pending", new PendingRequest(receipt, new RecordingPromise()), true);
    SendMessageToWX.Resp response = new SendMessageToWX.Resp();
    response.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
    response.transaction = "ffffffffffffffffffffffffffffffff";
    // An answer carrying a different transaction id is ignored.
    module.onResp(response);
    // A pay answer whose extData equals the send's transaction id does not settle the send either.
    module.onResp(payResp(0, "", tx));
    ShadowLooper.idleMainLooper();
    assertTrue(settled.isEmpty());
    response.transaction = tx;
    module.onResp(response);
    // The matching answer settles the send as CHANNEL_AUTH_DENIED and not cancelled; the cancel
    // that follows adds no second entry.
    module.cancel();
    ShadowLooper.idleMainLooper();
    assertEquals("[CHANNEL_AUTH_DENIED false]", settled.toString());
  }
}
