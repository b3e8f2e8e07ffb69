/*
 * Exercises the NativePhoneAuth module the way JavaScript calls it: getStatus, login and cancel,
 * each followed by idling the main looper so posted work settles the RecordingPromise. Each case
 * builds a fresh module through module(), which signs the app, reloads the React host and
 * optionally starts MainActivity; that order matters because the module's configuration is read
 * when the new context is created. Login results are then driven by hand through the helper's
 * listener and click callbacks via deliver(). The tests check that a login settles exactly once,
 * clears the module's pending state and closes the page, and that answers from an earlier attempt
 * are dropped.
 */
package com.syvetix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.syvetix.MainApplication;

import im.maka.huiyao.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.reactnative.StandInReactContext;
import standin.reactnative.StandInReactHost;
import testsupport.AppSigning;
import testsupport.RecordingPromise;

/** NativePhoneAuth getStatus and login / cancel, as JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAuthModuleTest {
  /**
   * Carries both a code and a token; the tests expect a login answered with it to resolve with
   * only the token, as {"token":"carrier-token-1"}.
   */
  private static final String SIGNED_IN = "{\"code\":\"600000\",\"token\":\"carrier-token-1\"}";

  /**
   * Returns the module from a newly reloaded context, so no pending login, generation or
   * configuration carries over from an earlier case in the same test.
   */
  private PhoneAuthModule module(boolean withActivity, Signature... signers) {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    // Signing comes before the reload so that the context built by reload() reads its
    // configuration under these signers.
    AppSigning.sign(app, signers);
    StandInReactHost host = (StandInReactHost) app.getReactHost();
    host.reload("next case");  // a fresh context: new modules, configuration read anew
    // The activity is set up after the reload so the new context sees it; without it login rejects
    // with ACTIVITY_UNAVAILABLE, as loginNeedsAnActivityAndIsOneAtATime checks.
    if (withActivity) Robolectric.buildActivity(MainActivity.class).setup();
    return (PhoneAuthModule) ((StandInReactContext) host.getCurrentReactContext()).getNativeModule("NativePhoneAuth");
  }

  /**
   * Any method name other than "getStatus" calls login; there is no separate path for cancel here.
   */
  private static RecordingPromise call(PhoneAuthModule module, String method) throws Exception {
    RecordingPromise promise = new RecordingPromise();
    if (method.equals("getStatus")) module.getStatus(promise); else module.login(promise);
    // The module may post its work to the main looper; idling runs it so the promise is settled,
    // if it is going to be, before the caller inspects it.
    shadowOf(Looper.getMainLooper()).idle();
    return promise;
  }

  /**
   * Runs an SDK callback, then idles the main looper so anything the module posted in response
   * reaches the promise; returning the promise allows the call to be chained.
   */
  private static RecordingPromise deliver(Runnable result, RecordingPromise promise) {
    result.run();
    shadowOf(Looper.getMainLooper()).idle();
    return promise;
  }

  @Test
  public void j10_statusReflectsTheShippedConfigOnTheSignedApp() throws Exception {
    // No activity is built here, since getStatus does not need one; with the shipped certificate
    // the first three flags are true while environmentChecked stays false.
    RecordingPromise status = call(module(false, AppSigning.certificate()), "getStatus");
    System.out.println("getStatus -> " + status.value);
    assertEquals("{\"configured\":true,\"enabled\":true,\"available\":true,\"environmentChecked\":false}", status.value);
  }

  @Test
  public void j11_loginOpensThePageAndResolvesTheToken() throws Exception {
    PhoneAuthModule module = module(true, AppSigning.certificate());
    RecordingPromise login = call(module, "login");
    // The helper instance the module created for this login; the assertions below read the
    // settings it was given.
    PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.instance;
    assertTrue(helper.loginPageOpen);
    assertEquals(10_000, helper.loginTimeout);
    assertEquals("TEST-ONLY-SDK-AUTH-INFO-PLACEHOLDER-NOT-A-REAL-KEY", helper.authSDKInfo);
    // Both the logger and upload switches on the reporter must be off; the assertion fails if
    // either one is on.
    assertFalse(helper.reporter.loggerEnable || helper.reporter.uploadEnable);
    // Colours are ARGB ints with a fully opaque alpha byte, so the stored value must match the
    // whole 32-bit constant.
    assertEquals(0xFF1565C0, helper.authUIConfig.values.get("navColor"));
    assertEquals(0xFF212121, helper.authUIConfig.values.get("numberColor"));
    assertEquals(0xFFC62828, helper.authUIConfig.values.get("sloganTextColor"));
    System.out.println("page config: " + helper.authUIConfig);
    // Each of these page settings holds a drawable resource name. It is resolved by name in the
    // app's package, and getDrawable on the id 0 that an unknown name yields would throw instead
    // of returning a BitmapDrawable.
    for (String path : new String[] {"navReturnImgPath", "pageBackgroundPath", "logoImgPath", "logBtnBackgroundPath"}) {
      String name = (String) helper.authUIConfig.values.get(path);
      android.content.Context app = RuntimeEnvironment.getApplication();
      int id = app.getResources().getIdentifier(name, "drawable", app.getPackageName());
      assertTrue(name, app.getDrawable(id) instanceof BitmapDrawable);
    }

    // Success with a code and a non-empty token resolves the login.
    deliver(() -> helper.listener.onTokenSuccess(SIGNED_IN), login);
    System.out.println("login -> " + login.value);
    assertEquals("{\"token\":\"carrier-token-1\"}", login.value);
    // Once settled, the page is closed and the listener and pending slot are cleared; that is what
    // lets the next login start instead of hitting DEVICE_BUSY.
    assertFalse(helper.loginPageOpen);
    assertNull(helper.listener);
    assertNull(module.pending);
  }

  @Test
  public void configNeedsExactlyTheShippedCertificateAsOnlySigner() throws Exception {
    Signature other = new Signature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x01});
    // Three signer sets: none, only a foreign signer, and the shipped certificate plus a foreign
    // one. All three must be refused, so the certificate has to be the one and only signer.
    Signature[][] cases = {{}, {other}, {AppSigning.certificate(), other}};
    for (Signature[] signers : cases) {
      PhoneAuthModule module = module(true, signers);
      assertEquals("{\"configured\":false,\"enabled\":false,\"available\":false,\"environmentChecked\":false}",
          call(module, "getStatus").value);
      RecordingPromise login = call(module, "login");
      // The activity is present here, so the rejection comes from the missing configuration and
      // not from ACTIVITY_UNAVAILABLE.
      assertEquals("CHANNEL_UNAVAILABLE", login.code);
    }
  }

  @Test
  public void loginNeedsAnActivityAndIsOneAtATime() throws Exception {
    assertEquals("ACTIVITY_UNAVAILABLE", call(module(false, AppSigning.certificate()), "login").code);

    PhoneAuthModule module = module(true, AppSigning.certificate());
    RecordingPromise first = call(module, "login");
    // A second login while the first is still open is refused at once; the first promise stays
    // unsettled and its page stays open.
    RecordingPromise second = call(module, "login");
    assertEquals("DEVICE_BUSY", second.code);
    assertEquals(0, first.settled);
    assertTrue(PhoneNumberAuthHelper.instance.loginPageOpen);
  }

  @Test
  public void tokenResultsAndPageClicksSettleTheLogin() throws Exception {
    PhoneAuthModule module = module(true, AppSigning.certificate());
    // Each case is "kind:data". The kind "failed" or "success" goes to the token listener and
    // "click" goes to the UI click listener. The same module serves every case, so each one must
    // leave it idle for the next.
    String[][] cases = {
      // listener result or click code, expected rejection code
      {"failed:{\"code\":\"700000\"}", "AUTH_CANCELLED"},
      {"failed:{\"code\":\"600011\"}", "AUTH_FAILED"},
      {"failed:not json", "AUTH_FAILED"},
      {"success:{\"code\":\"700000\"}", "AUTH_CANCELLED"},
      {"success:{\"code\":\"600000\",\"token\":\"\"}", "AUTH_INVALID"},
      {"success:{\"code\":\"600000\"}", "AUTH_INVALID"},
      {"success:not json", "AUTH_FAILED"},
      {"click:700000", "AUTH_CANCELLED"},
      {"click:700001", "AUTH_SWITCH_LOGIN"},
      {"click:700010", "AUTH_CANCELLED"},
      {"click:700011", "AUTH_CANCELLED"},
    };
    for (String[] c : cases) {
      RecordingPromise login = call(module, "login");
      PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.instance;
      // The kind is split at the first colon only, so "failed:not json" gives kind "failed" and
      // data "not json".
      String kind = c[0].substring(0, c[0].indexOf(':'));
      String data = c[0].substring(kind.length() + 1);
      deliver(() -> {
        if (kind.equals("failed")) helper.listener.onTokenFailed(data);
        else if (kind.equals("success")) helper.listener.onTokenSuccess(data);
        else helper.uiClickListener.onClick(data, helper.loginContext, null);
      }, login);
      // Each case must settle exactly once, close the page and clear pending; otherwise the next
      // iteration's login would be refused as busy.
      assertEquals(c[0], c[1], login.code);
      assertEquals(1, login.settled);
      assertFalse(c[0], helper.loginPageOpen);
      assertNull(module.pending);
    }
    // Progress codes (page shown, privacy clicked, another button) leave the login pending.
    RecordingPromise login = call(module, "login");
    PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.instance;
    deliver(() -> helper.listener.onTokenSuccess("{\"code\":\"600001\"}"), login);
    deliver(() -> helper.uiClickListener.onClick("700002", helper.loginContext, null), login);
    assertEquals(0, login.settled);
    assertTrue(helper.loginPageOpen);
    // After the progress callbacks the same pending login still resolves normally on a real token.
    deliver(() -> helper.listener.onTokenSuccess(SIGNED_IN), login);
    assertTrue(login.resolved());
  }

  @Test
  public void cancelRejectsThePendingLoginAndLateCallbacksAreIgnored() throws Exception {
    PhoneAuthModule module = module(true, AppSigning.certificate());
    RecordingPromise first = call(module, "login");
    PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.instance;
    TokenResultListener firstListener = helper.listener;
    // The generation is captured before cancel so the test can check that cancel moves it forward.
    long generation = module.generation;

    // Cancel rejects the open login with AUTH_CANCELLED and closes the page; idling lets the
    // rejection be delivered.
    module.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("AUTH_CANCELLED", first.code);
    assertFalse(helper.loginPageOpen);
    assertTrue(module.generation > generation);

    // A new login; the superseded attempt's listener then answers: nothing reaches either promise.
    RecordingPromise second = call(module, "login");
    // firstListener belongs to the cancelled attempt; neither its success nor its failure may
    // settle the new login or re-settle the old one.
    deliver(() -> firstListener.onTokenSuccess(SIGNED_IN), second);
    deliver(() -> firstListener.onTokenFailed("{\"code\":\"600011\"}"), second);
    assertEquals(1, first.settled);
    assertEquals(0, second.settled);
    assertTrue(helper.loginPageOpen);

    deliver(() -> helper.listener.onTokenSuccess(SIGNED_IN), second);
    assertEquals("{\"token\":\"carrier-token-1\"}", second.value);
    // Cancelling after the login has resolved changes nothing: second stays settled once.
    module.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, second.settled);
  }
}
