package testsupport;

import com.syvetix.MainApplication;

import org.robolectric.RuntimeEnvironment;

import standin.reactnative.StandInReactContext;
import standin.reactnative.StandInReactHost;

/** The app's current React context, its host started as the app starts it. */
public final class AppContext {
  private AppContext() {}

  public static StandInReactContext current() {
    StandInReactHost host = (StandInReactHost) ((MainApplication) RuntimeEnvironment.getApplication()).getReactHost();
    host.start();
    return (StandInReactContext) host.getCurrentReactContext();
  }
}
