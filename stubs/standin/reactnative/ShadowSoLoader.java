/*
 * Plain stand-in for React Native's native loading and native feature-flag store, which cannot load
 * on the JVM: a Robolectric shadow of SoLoader.init (named in robolectric.properties). It puts
 * SoLoader in test mode and gives React Native its Java-only feature-flag store, so that
 * DefaultNewArchitectureEntryPoint.load() runs as on a device.
 */
package standin.reactnative;

import android.content.Context;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {
    SoLoader.setInTestMode();
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
  }
}
