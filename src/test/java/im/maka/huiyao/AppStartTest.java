/*
 * Starts the application under Robolectric and checks how MainActivity and the React host fit
 * together. The host is the application's single instance: setting up the activity creates the
 * "huiyao" surface and makes the activity current in the context, and destroying it is recorded as
 * onHostDestroy. The second test walks every registered package and requires each module name to
 * resolve in the context, to be unique, and to appear in the same order as the context's own list.
 */
package im.maka.huiyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.syvetix.MainApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.reactnative.StandInReactContext;
import standin.reactnative.StandInReactHost;

/** The app starts as Android starts it; README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void startsMainActivityOnTheHostBuiltFromThePackageList() {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();

    StandInReactHost host = (StandInReactHost) app.getReactHost();
    // getReactHost returns the same host on every call.
    assertSame(host, app.getReactHost());
    assertEquals("huiyao", activity.getMainComponentName());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    // The host records its calls as strings; this entry shows the surface was created for the main
    // component.
    assertTrue(host.calls.contains("createSurface huiyao"));
    StandInReactContext context = (StandInReactContext) host.getCurrentReactContext();
    assertSame(activity, context.getCurrentActivity());

    System.out.println("running activity: " + activity.getClass().getName()
        + " (" + activity.getLifecycle().getCurrentState() + "), component: " + activity.getMainComponentName());
    for (NativeModule module : context.getNativeModules()) {
      System.out.println("module: " + module.getName() + " (" + module.getClass().getName() + ")");
    }
    // Taking the activity through pause, stop and destroy must reach the host as onHostDestroy.
    controller.pause().stop().destroy();
    assertTrue(host.calls.contains("onHostDestroy"));
  }

  @Test
  public void everyPackageYieldsItsModulesUnderUniqueNames() {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    StandInReactHost host = (StandInReactHost) app.getReactHost();
    // The host is started without any activity, so module names come from the packages alone.
    host.start();
    StandInReactContext context = (StandInReactContext) host.getCurrentReactContext();
    List<String> names = new ArrayList<>();
    for (ReactPackage reactPackage : host.packages) {
      List<String> packageNames = new ArrayList<>();
      // A BaseReactPackage lists its modules through module infos without creating them; any other
      // package has to build its modules to learn their names.
      if (reactPackage instanceof BaseReactPackage) {
        packageNames.addAll(((BaseReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().keySet());
      } else {
        for (NativeModule module : reactPackage.createNativeModules(context)) packageNames.add(module.getName());
      }
      // The expected count depends on the package type: each BaseReactPackage provides exactly 1
      // module and each other package 9.
      assertEquals(reactPackage.getClass().getName(), reactPackage instanceof BaseReactPackage ? 1 : 9, packageNames.size());
      for (String name : packageNames) {
        assertEquals(name, context.getNativeModule(name).getName());
      }
      names.addAll(packageNames);
    }
    // A duplicate name makes the set smaller than the list and fails here, naming the whole list.
    assertEquals(names.toString(), names.size(), new HashSet<>(names).size());
    // The order matters too: the context lists modules in package order.
    assertEquals(names, context.getModuleNames());
  }
}
