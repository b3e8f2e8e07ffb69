/*
 * Robolectric tests for the packages at the front of the host's package list. In each of the first
 * five, ImageEditorPackage serves exactly one module, and the test follows that module through the
 * package's info provider, its module lookup and its view managers. Two modules are then used
 * directly: the image crop module on a real PNG file, and the safe-area module's window metrics
 * and view managers under a running MainActivity. Native graphics mode makes the bitmap pixels and
 * the PNG encode and decode real, so the cropped colours can be checked.
 */
package image.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.reactnativecommunity.imageeditor.ImageEditorModule;
import com.syvetix.MainApplication;
import com.th3rdwave.safeareacontext.SafeAreaContextModule;
import com.th3rdwave.safeareacontext.SafeAreaProvider;
import com.th3rdwave.safeareacontext.SafeAreaProviderManager;
import com.th3rdwave.safeareacontext.SafeAreaView;
import com.th3rdwave.safeareacontext.SafeAreaViewManager;

import im.maka.huiyao.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.reactnative.StandInReactContext;
import standin.reactnative.StandInReactHost;
import testsupport.RecordingPromise;

/** The libraries' modules as ImageEditorPackage 0 to 4 register them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorPackageTest {
  /**
   * Each test uses this host; context() starts it, and the tests read its packages list directly.
   */
  private final StandInReactHost host = (StandInReactHost) ((MainApplication) RuntimeEnvironment.getApplication()).getReactHost();

  private StandInReactContext context() {
    host.start();
    return (StandInReactContext) host.getCurrentReactContext();
  }

  @Test
  public void eachIndexListsAndServesItsOneModule() {
    StandInReactContext context = context();
    String[] names = {"RNCImageEditor", "NativeAlipay", "NativePhoneAuth", "NativeWechat", "RNCSafeAreaContext"};
    for (int i = 0; i < names.length; i++) {
      ImageEditorPackage reactPackage = (ImageEditorPackage) host.packages.get(i);
      Map<String, ReactModuleInfo> infos = reactPackage.getReactModuleInfoProvider().getReactModuleInfos();
      // The info map must hold this one name and nothing else.
      assertEquals(Collections.singleton(names[i]), infos.keySet());
      assertEquals(names[i], infos.get(names[i]).name());
      assertEquals(names[i], reactPackage.getModule(names[i], context).getName());
      // Asking for the next index's name (index 4 wraps to 0) gives null, so a package never
      // serves another index's module.
      assertNull(reactPackage.getModule(names[(i + 1) % names.length], context));
      // Only index 4, the safe-area package, supplies view managers: a provider manager and a view
      // manager, which the last test uses.
      assertEquals(i == 4 ? 2 : 0, reactPackage.createViewManagers(context).size());
    }
    ReactModuleInfo safeArea = ((ImageEditorPackage) host.packages.get(4)).getReactModuleInfoProvider().getReactModuleInfos().get("RNCSafeAreaContext");
    assertEquals(SafeAreaContextModule.class.getName(), safeArea.className());
  }

  @Test
  public void cropImageCropsAndScalesIntoANewFile() throws Exception {
    ImageEditorModule module = (ImageEditorModule) context().getNativeModule("RNCImageEditor");
    Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
    source.eraseColor(Color.RED);
    // The left half (x 0 to 19) stays red and the right half (x 20 to 39) turns blue.
    for (int x = 20; x < 40; x++) for (int y = 0; y < 20; y++) source.setPixel(x, y, Color.BLUE);
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "source.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      source.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    // The crop helper takes offset x 20 and a 20 by 20 size, exactly the blue half; a 10 by 10
    // display size scales that down to 10 pixels wide.
    RecordingPromise promise = crop(module, "file://" + file.getPath(), 10, 10);
    ReadableMap result = (ReadableMap) promise.value;
    assertEquals(10, result.getInt("width"));
    assertEquals("image/png", result.getString("type"));
    File cropped = new File(result.getString("path"));
    assertTrue(cropped.length() > 0 && !cropped.equals(file));
    // Pixel (5, 5) of the 10 by 10 result falls inside what was the blue half.
    assertEquals(Color.BLUE, BitmapFactory.decodeFile(cropped.getPath()).getPixel(5, 5));

    // A display width of 0 leaves out displaySize, so a missing file is tested on a plain crop and
    // must reject with an error.
    RecordingPromise missing = crop(module, "file:///no/such/image.png", 0, 0);
    assertNotNull(missing.error);
  }

  private static RecordingPromise crop(ImageEditorModule module, String uri, int displayWidth, int displayHeight) throws Exception {
    JavaOnlyMap options = JavaOnlyMap.of("offset", JavaOnlyMap.of("x", 20.0, "y", 0.0), "size", JavaOnlyMap.of("width", 20.0, "height", 20.0));
    if (displayWidth > 0) options.putMap("displaySize", JavaOnlyMap.of("width", (double) displayWidth, "height", (double) displayHeight));
    RecordingPromise promise = new RecordingPromise();
    module.cropImage(uri, options, promise);
    // The promise may settle on another thread, so the helper polls every 10 ms for up to about 5
    // s.
    for (int i = 0; i < 500 && promise.settled == 0; i++) Thread.sleep(10);
    // Exactly one settle is required, so a promise that is never settled or settled twice fails
    // here.
    assertEquals(1, promise.settled);
    return promise;
  }

  @Test
  public void safeAreaGivesTheWindowsMetricsAndItsViewManagersCreateViews() {
    // setup() takes the activity through resume, so the content view has a measured width and the
    // host has a current context without a start() call here.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    StandInReactContext context = (StandInReactContext) host.getCurrentReactContext();
    SafeAreaContextModule module = (SafeAreaContextModule) context.getNativeModule("RNCSafeAreaContext");
    Map<String, Object> metrics = (Map<String, Object>) module.getConstants().get("initialWindowMetrics");
    Map<String, Object> frame = (Map<String, Object>) metrics.get("frame");
    // The frame width is in dp; multiplied by density it should match the content view's pixel
    // width to within 1.
    assertEquals((float) activity.findViewById(android.R.id.content).getWidth(),
        ((Number) frame.get("width")).floatValue() * activity.getResources().getDisplayMetrics().density, 1f);
    assertTrue(((Map<?, ?>) metrics.get("insets")).containsKey("top"));

    List<ViewManager> managers = host.packages.get(4).createViewManagers(context);
    // The view managers take a themed context that wraps the React context together with the
    // activity.
    ThemedReactContext themed = new ThemedReactContext(context, activity);
    assertTrue(((SafeAreaProviderManager) managers.get(0)).createViewInstance(themed) instanceof SafeAreaProvider);
    assertTrue(((SafeAreaViewManager) managers.get(1)).createViewInstance(themed) instanceof SafeAreaView);
  }
}
