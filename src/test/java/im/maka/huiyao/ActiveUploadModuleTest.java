/*
 * Tests ActiveUploadModule, obtained by name from the current React context, against the
 * conversion and OAID SDK classes, whose static fields record what they were given. Both init
 * methods need an activity. The conversion init resolves at once, while the OAID init settles only
 * when the test calls the recorded listener.
 */
package im.maka.huiyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bytedance.ads.convert.BDConvert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.AppContext;
import testsupport.RecordingPromise;

/** ActiveUploadModule, registered through CommonPackage, on the conversion and OAID SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ActiveUploadModuleTest {
  private Activity activity;

  /**
   * Building MainActivity before the lookup gives the context a current activity; with false no
   * activity is built in that test.
   */
  private ActiveUploadModule module(boolean withActivity) {
    if (withActivity) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    return (ActiveUploadModule) AppContext.current().getNativeModule("ActiveUploadModule");
  }

  @Test
  public void initsTheConversionSdkAndGetsTheOaid() {
    ActiveUploadModule m = module(true);
    assertEquals("ActiveUploadModule", m.getConstants().get("MODULE_NAME"));
    RecordingPromise bdc = new RecordingPromise(), oaid = new RecordingPromise();
    m.initActiveBDC(bdc);
    assertEquals("巨量广告SDK初始化成功", bdc.value);
    // The SDK gets the activity and, separately, the application context.
    assertSame(activity, BDConvert.activity);
    assertSame(RuntimeEnvironment.getApplication(), BDConvert.context);
    assertTrue(BDConvert.config.autoSendLaunchEvent && BDConvert.config.playSessionEnable
        && BDConvert.config.enableOAID && BDConvert.config.enableLog);

    // the OAID SDK's native library load is the host's no-op (robolectric.properties instruments
    // the app's package); the id comes later, through the listener
    m.initOAID(oaid);
    assertSame(activity, MdidSdkHelper.context);
    // The promise stays open until the listener reports back.
    assertEquals(0, oaid.settled);
    MdidSdkHelper.listener.onSupport(supplier(true, "oaid-1"));
    assertEquals("oaid-1", oaid.value);

    RecordingPromise unsupported = new RecordingPromise();
    m.initOAID(unsupported);
    // An unsupported supplier still settles the promise exactly once, with a null value.
    MdidSdkHelper.listener.onSupport(supplier(false, "oaid-1"));
    assertEquals(1, unsupported.settled);
    assertNull(unsupported.value);
  }

  private static IdSupplier supplier(boolean supported, String oaid) {
    return new IdSupplier() {
      @Override public boolean isSupported() { return supported; }
      @Override public String getOAID() { return oaid; }
    };
  }

  @Test
  public void withoutAnActivityBothInitsReject() {
    ActiveUploadModule m = module(false);
    RecordingPromise bdc = new RecordingPromise(), oaid = new RecordingPromise();
    // Clearing the config first makes it possible to prove that the rejected init never reached
    // the SDK.
    BDConvert.config = null;
    m.initActiveBDC(bdc);
    assertEquals("NO_ACTIVITY", bdc.code);
    assertEquals(1, bdc.settled);
    assertNull(BDConvert.config);
    m.initOAID(oaid);
    assertEquals("NO_ACTIVITY", oaid.code);
  }
}
