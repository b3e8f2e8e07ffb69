package im.maka.huiyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bytedance.ads.convert.BDConvert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.AppContext;
import testsupport.RecordingPromise;

/** J30: ActiveUploadModule, registered through CommonPackage, on the conversion and OAID SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ActiveUploadModuleTest {
  private Activity activity;

  private ActiveUploadModule module(boolean withActivity) {
    if (withActivity) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    return (ActiveUploadModule) AppContext.current().getNativeModule("ActiveUploadModule");
  }

  @Test
  public void initsTheConversionSdkAndStopsAtTheOaidLibrary() {
    ActiveUploadModule m = module(true);
    assertEquals("ActiveUploadModule", m.getConstants().get("MODULE_NAME"));
    RecordingPromise bdc = new RecordingPromise(), oaid = new RecordingPromise();
    m.initActiveBDC(bdc);
    assertEquals("巨量广告SDK初始化成功", bdc.value);
    assertSame(activity, BDConvert.activity);
    assertSame(RuntimeEnvironment.getApplication(), BDConvert.context);
    assertTrue(BDConvert.config.autoSendLaunchEvent && BDConvert.config.playSessionEnable
        && BDConvert.config.enableOAID && BDConvert.config.enableLog);

    // initOAID loads the OAID SDK's native library before its try: no such library on the JVM, so
    // the Error leaves the method before the OAID SDK is asked, and the promise stays unsettled.
    assertThrows(UnsatisfiedLinkError.class, () -> m.initOAID(oaid));
    assertNull(MdidSdkHelper.listener);
    assertEquals(0, oaid.settled);
  }

  @Test
  public void withoutAnActivityTheConversionInitIsSkippedButResolves() {
    ActiveUploadModule m = module(false);
    RecordingPromise bdc = new RecordingPromise(), oaid = new RecordingPromise();
    BDConvert.config = null;
    m.initActiveBDC(bdc);
    assertEquals("巨量广告SDK初始化成功", bdc.value);
    assertNull(BDConvert.config);
    // The library load comes before the activity check, so NO_ACTIVITY is not reached either.
    assertThrows(UnsatisfiedLinkError.class, () -> m.initOAID(oaid));
    assertEquals(0, oaid.settled);
  }
}
