/*
 * Runs AuthResultTask by hand against the PhoneAuthModule that the app registers, after a real
 * login call has set the module's generation. A task acts only when its generation equals the
 * module's current one and its promise is the promise login received; anything else settles
 * nothing and leaves the generation alone. A matching kind 0 task rejects with AUTH_SWITCH_LOGIN
 * and moves the generation one step on.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvetix.MainApplication;
import com.syvetix.phone.PhoneAuthModule;

import im.maka.huiyao.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.reactnative.StandInReactContext;
import testsupport.AppSigning;
import testsupport.RecordingPromise;

/** Kind 0 hands a page code to applyAuthResult; every kind acts only for the current attempt. */
@RunWith(RobolectricTestRunner.class)
public class AuthResultTaskTest {
  @Test
  public void tasksActOnlyForTheCurrentGenerationAndPromise() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    AppSigning.sign(app, AppSigning.certificate());
    Robolectric.buildActivity(MainActivity.class).setup();
    PhoneAuthModule module = (PhoneAuthModule)
        ((StandInReactContext) app.getReactHost().getCurrentReactContext()).getNativeModule("NativePhoneAuth");
    RecordingPromise login = new RecordingPromise();
    module.login(login);
    // Runs the work that login posted to the main thread, so the generation read next is the one
    // this login attempt left behind.
    shadowOf(Looper.getMainLooper()).idle();
    long current = module.generation;

    String success = "{\"code\":\"600000\",\"token\":\"t\"}";
    new AuthResultTask(current - 1, module, login, success, 2).run();
    new AuthResultTask(current - 1, module, login, "{\"code\":\"700000\"}", 1).run();
    new AuthResultTask(current - 1, module, login, "700001", 0).run();
    new AuthResultTask(current, module, new RecordingPromise(), success, 2).run();
    new AuthResultTask(current, module, new RecordingPromise(), "700001", 0).run();
    assertEquals(0, login.settled);
    assertEquals(current, module.generation);

    new AuthResultTask(current, module, login, "700001", 0).run();
    assertEquals("AUTH_SWITCH_LOGIN", login.code);
    assertEquals(current + 1, module.generation);
    // The generation is now current + 1, so this success belongs to an ended attempt and the count
    // of settlements stays at 1.
    new AuthResultTask(current, module, login, success, 2).run();
    assertEquals(1, login.settled);
  }
}
