/*
 * Robolectric tests that feed WeChat answers to the app's sign-in and pay entry activities and
 * check where each answer lands: the pending JS promise, an emitted event, or a restart of the
 * main activity. Each test builds an entry activity from an intent in WeChat's channel format,
 * usually after live() has started the host and registered the WeChat module. Destroying the host
 * takes away the React context, and idling the main looper moves time forward, so the tests can
 * probe the retry windows and the one-second cooldown. setUp installs the WeChat package, clears
 * the payment callback manager singleton and sets the wall clock.
 */
package im.maka.sgb.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garlanex.common.RNWechatSDKModule;
import com.garlanex.common.WeChatPaymentCallbackManager;
import com.syvetix.MainApplication;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.reactnative.StandInReactContext;
import standin.reactnative.StandInReactHost;
import testsupport.RecordingPromise;
import testsupport.WeChatHost;

/** WeChat's answers reach the app through its .wxapi entry activities. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.garlanex.common", "im.maka.sgb.wxapi"}) // their System.currentTimeMillis on Robolectric's clock
public class WXEntryActivitiesTest {
  /** Robolectric's clock starts near 0; a device's wall clock is far past the 1 s cool-down. */
  private static final long WALL_CLOCK = 1_700_000_000_000L;
  private MainApplication app;
  private StandInReactHost host;
  // Null until live() runs, and fetched again on every later live() call, so after a destroy it
  // holds the context from the most recent restart.
  private StandInReactContext ctx;

  @Before
  public void setUp() throws Exception {
    app = (MainApplication) RuntimeEnvironment.getApplication();
    host = (StandInReactHost) app.getReactHost();
    WeChatHost.install(app);
    // The manager is reached through a static singleton, so a cooldown begun in an earlier test is
    // cleared here.
    WeChatPaymentCallbackManager.Companion.getInstance().reset();
    // idle() advances this same clock, so a timestamp stays at WALL_CLOCK until a test idles.
    android.os.SystemClock.setCurrentTimeMillis(WALL_CLOCK);
  }

  /** Starts the host (as the app's first screen does) and registers with WeChat, as JS does. */
  private RNWechatSDKModule live() {
    host.start();
    ctx = (StandInReactContext) host.getCurrentReactContext();
    RNWechatSDKModule module = (RNWechatSDKModule) ctx.getNativeModule("RNWechatSDK");
    // The promise for registration is never checked; the tests only need the module registered
    // before an answer arrives.
    module.registerApp("wx0123456789abcdef", null, new RecordingPromise());
    return module;
  }

  private RecordingPromise signInPending() {
    RecordingPromise p = new RecordingPromise();
    // The promise stays pending until an answer from WXEntryActivity reaches this module or the
    // request's own timeout ends it.
    live().sendAuthRequest("", "s", p);
    return p;
  }

  private static Intent signInAnswer() {
    SendAuth.Resp resp = new SendAuth.Resp();
    // j18 reads this code back from the map the sign-in promise resolves with.
    resp.code = "C0DE";
    return WeChatHost.answer(RuntimeEnvironment.getApplication(), WXEntryActivity.class, resp);
  }

  private static Intent payAnswer() {
    PayResp resp = new PayResp();
    // This return key shows up in the WeChat_Resp event's map.
    resp.returnKey = "rk";
    return WeChatHost.answer(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class, resp);
  }

  private static void idle(long ms) {
    // This runs every main-looper task due within ms, delayed retries included, and ages the
    // instrumented code's currentTimeMillis by the same amount.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void j18_entryHandsTheAnswerToTheLiveModuleAndCloses() {
    RecordingPromise signIn = signInPending();
    // With the context live, the answer is handed over while onCreate runs, so no idling is needed
    // before the checks.
    Activity entry = Robolectric.buildActivity(WXEntryActivity.class, signInAnswer()).create().get();
    assertEquals("C0DE", ((com.facebook.react.bridge.JavaOnlyMap) signIn.value).getString("code"));
    assertTrue(entry.isFinishing());
  }

  @Test
  public void entryRetries_every200msForUpTo5s() {
    RecordingPromise signIn = signInPending();
    host.destroy("no context", null);
    Robolectric.buildActivity(WXEntryActivity.class, signInAnswer()).create();
    // At 4700 ms the retries still find no context, so the promise is still unsettled.
    idle(4700);
    assertEquals(0, signIn.settled);
    live();
    // The next 200 ms retry, at about 4900 ms, finds the restarted context and resolves the
    // promise.
    idle(200);
    assertTrue(signIn.resolved());

    RecordingPromise dropped = signInPending();
    host.destroy("no context", null);
    Robolectric.buildActivity(WXEntryActivity.class, signInAnswer()).create();
    // After a full 5000 ms the retries have stopped, so the answer is dropped even though a
    // context appears next.
    idle(5000);
    live();
    idle(1000);
    assertEquals(0, dropped.settled);
    idle(30_000);
    // Only the request's own timeout settles it, within 36 s of the request.
    assertEquals("timeout", dropped.code);
  }

  @Test
  public void j19_payEntryHandsThePayAnswerOnAndReturnsToMainActivity() {
    live();
    Activity entry = Robolectric.buildActivity(WXPayEntryActivity.class, payAnswer()).create().get();
    // Index 0 is the first event the context recorded, the WeChat_Resp carrying the pay answer.
    Object[] event = ctx.events.get(0);
    assertEquals("WeChat_Resp rk", event[0] + " " + ((com.facebook.react.bridge.JavaOnlyMap) event[1]).getString("returnKey"));
    Intent back = shadowOf(entry).getNextStartedActivity();
    assertEquals("im.maka.huiyao.MainActivity", back.getComponent().getClassName());
    assertTrue(back.getBooleanExtra("wechat_payment_result", false));
    // No idle has run since setUp, so the timestamp equals WALL_CLOCK exactly.
    assertEquals(WALL_CLOCK, back.getLongExtra("payment_timestamp", 0));
    assertFalse(entry.isFinishing());
    // The entry stays open after returning to MainActivity and finishes only after a delayed step
    // within 500 ms.
    idle(500);
    assertTrue(entry.isFinishing());
  }

  @Test
  public void payEntryWaits_upTo10sForTheContext_underTheCooldown() {
    live();
    host.destroy("no context", null);
    Activity late = Robolectric.buildActivity(WXPayEntryActivity.class, payAnswer()).create().get();
    idle(2000);
    // At 2000 ms the pay entry is still waiting for a context, so it has not returned to
    // MainActivity yet.
    assertNull(shadowOf(late).getNextStartedActivity());
    live();
    idle(200);
    assertTrue(shadowOf(late).getNextStartedActivity().getBooleanExtra("wechat_payment_result", false));

    // ready again within the 1 s cool-down of the first attempt: the second attempt is refused
    host.destroy("no context", null);
    WeChatPaymentCallbackManager.Companion.getInstance().reset();
    Activity soon = Robolectric.buildActivity(WXPayEntryActivity.class, payAnswer()).create().get();
    live();
    idle(200);
    // The refused attempt still returns to MainActivity, but with this error extra in place of the
    // payment result, and the entry finishes.
    assertEquals("无法处理微信回调", shadowOf(soon).getNextStartedActivity().getStringExtra("wechat_payment_error"));
    assertTrue(soon.isFinishing());

    host.destroy("no context", null);
    // This idle lets the 1 s cooldown pass, so the next attempt is not refused for that reason.
    idle(1000);
    Activity never = Robolectric.buildActivity(WXPayEntryActivity.class, payAnswer()).create().get();
    idle(10_000);
    live();
    idle(1000);
    // After 10 s without a context the pay entry gives up, and a context that appears later brings
    // no return to MainActivity.
    assertNull(shadowOf(never).getNextStartedActivity());
  }

  @Test
  public void callbackRecognition_andOneSecondCooldown() {
    live();
    WeChatPaymentCallbackManager manager = WeChatPaymentCallbackManager.Companion.getInstance();
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("wx0123456789abcdef://pay/?returnKey=rk"));
    Intent typed = new Intent().putExtra("_wxapi_baseresp_type", 5);
    // A null intent, a view intent with an unrelated scheme and an intent with only unrelated
    // extras are all not taken as WeChat callbacks.
    assertFalse(manager.handleWeChatPaymentCallback(null));
    assertFalse(manager.handleWeChatPaymentCallback(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org"))));
    assertFalse(manager.handleWeChatPaymentCallback(new Intent().putExtra("other", 1)));
    // A view intent with the app id as its scheme is taken, and this starts the cooldown.
    assertTrue(manager.handleWeChatPaymentCallback(view));
    idle(999);
    // A callback marked by the response-type extra is refused at 999 ms and taken at exactly 1000
    // ms, so the cooldown lasts while less than 1000 ms have passed.
    assertFalse(manager.handleWeChatPaymentCallback(typed));
    idle(1);
    assertTrue(manager.handleWeChatPaymentCallback(typed));
  }
}
