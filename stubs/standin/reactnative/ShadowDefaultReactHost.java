/*
 * Plain stand-in for React Native's native host (Hermes, Fabric, the TurboModule manager): a
 * Robolectric shadow of DefaultReactHost (named in robolectric.properties) that returns a
 * StandInReactHost built from the app's package list. No JavaScript runs.
 */
package standin.reactnative;

import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.runtime.BindingsInstaller;
import com.facebook.react.runtime.JSRuntimeFactory;
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DefaultReactHost.class)
public class ShadowDefaultReactHost {
  @Implementation
  protected static ReactHost getDefaultReactHost(
      Context context,
      List<? extends ReactPackage> packageList,
      String jsMainModulePath,
      String jsBundleAssetPath,
      String jsBundleFilePath,
      JSRuntimeFactory jsRuntimeFactory,
      boolean useDevSupport,
      List<? extends Function1<? super ReactContext, ? extends CxxReactPackage>> cxxReactPackageProviders,
      Function1<? super Exception, Unit> exceptionHandler,
      BindingsInstaller bindingsInstaller) {
    return new StandInReactHost(context, packageList);
  }
}
