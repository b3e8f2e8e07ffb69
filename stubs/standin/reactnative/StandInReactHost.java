/*
 * Plain stand-in for React Native's ReactHost (the native host cannot load on the JVM). It keeps the
 * app's package list; once started, its current React context is a StandInReactContext that creates
 * the modules from those packages and follows the host's resume, pause and destroy. Its surface is
 * an empty ReactRootView: no JavaScript runs here.
 */
package standin.reactnative;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.MemoryPressureRouter;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.ReleaseDevSupportManager;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.interfaces.TaskInterface;
import com.facebook.react.interfaces.fabric.ReactSurface;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.runtime.internal.bolts.Task;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Unlike React Native's ReactHost, it loads no bundle and runs no JavaScript runtime: start only
 * builds the context once, and each call of interest is logged in calls.
 */
public class StandInReactHost implements ReactHost {
  public final Context context;
  public final List<ReactPackage> packages;
  public final List<String> calls = new ArrayList<>();
  private final DevSupportManager devSupportManager = new ReleaseDevSupportManager();
  private StandInReactContext reactContext;
  private ReactQueueConfigurationImpl queueConfiguration;
  private LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;

  public StandInReactHost(Context context, List<? extends ReactPackage> packages) {
    this.context = context;
    this.packages = new ArrayList<>(packages);
  }

  @Override public LifecycleState getLifecycleState() { return lifecycleState; }
  @Override public ReactContext getCurrentReactContext() { return reactContext; }
  @Override public DevSupportManager getDevSupportManager() { return devSupportManager; }
  @Override public ReactQueueConfiguration getReactQueueConfiguration() { return queueConfiguration; }
  /**
   * Null here, while React Native's host gives its MemoryPressureRouter.
   */
  @Override public MemoryPressureRouter getMemoryPressureRouter() { return null; }
  /**
   * Always false here, whereas React Native's host sends a hardware back press to JavaScript and
   * returns true once an instance is running.
   */
  @Override public boolean onBackPressed() { return false; }

  @Override
  public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
    onHostResume(activity);
  }

  @Override
  public void onHostResume(Activity activity) {
    calls.add("onHostResume");
    lifecycleState = LifecycleState.RESUMED;
    start();
    reactContext.onHostResume(activity);
  }

  @Override public void onHostLeaveHint(Activity activity) {}

  @Override
  public void onHostPause(Activity activity) {
    onHostPause();
  }

  @Override
  public void onHostPause() {
    calls.add("onHostPause");
    lifecycleState = LifecycleState.BEFORE_RESUME;
    if (reactContext != null) reactContext.onHostPause();
  }

  @Override
  public void onHostDestroy() {
    calls.add("onHostDestroy");
    lifecycleState = LifecycleState.BEFORE_CREATE;
    if (reactContext != null) reactContext.onHostDestroy();
  }

  @Override
  public void onHostDestroy(Activity activity) {
    onHostDestroy();
  }

  @Override
  public ReactSurface createSurface(Context context, String moduleName, Bundle initialProps) {
    calls.add("createSurface " + moduleName);
    return new Surface(context, moduleName);
  }

  @Override
  public TaskInterface<Void> start() {
    if (reactContext == null) {
      calls.add("start");
      queueConfiguration = ReactQueueConfigurationImpl.create(
          ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); });
      reactContext = new StandInReactContext(context, packages);
      reactContext.initializeMessageQueueThreads(queueConfiguration);
    }
    return Task.forResult(null);
  }

  @Override
  public TaskInterface<Void> reload(String reason) {
    destroy(reason, null);
    return start();
  }

  @Override
  public TaskInterface<Void> destroy(String reason, Exception ex) {
    calls.add("destroy");
    if (reactContext != null) {
      reactContext.destroy();
      queueConfiguration.destroy();
    }
    reactContext = null;
    return Task.forResult(null);
  }

  @Override
  public TaskInterface<Void> destroy(String reason, Exception ex, Function1<? super Boolean, Unit> onDestroyFinished) {
    TaskInterface<Void> task = destroy(reason, ex);
    onDestroyFinished.invoke(true);
    return task;
  }

  @Override public void invalidate() { destroy("invalidate", null); }
  @Override public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (reactContext != null) reactContext.onActivityResult(activity, requestCode, resultCode, data);
  }
  /**
   * Ignored here, while React Native's host forwards focus changes to the current React context.
   */
  @Override public void onWindowFocusChange(boolean hasFocus) {}
  @Override public void onNewIntent(Intent intent) {
    if (reactContext != null) reactContext.onNewIntent(reactContext.getCurrentActivity(), intent);
  }
  @Override public void onConfigurationChanged(Context context) {}
  @Override public void addBeforeDestroyListener(Function0<Unit> onBeforeDestroy) {}
  @Override public void removeBeforeDestroyListener(Function0<Unit> onBeforeDestroy) {}
  /**
   * Ignored here, so no listener hears when the context is created, unlike React Native's host,
   * which calls it once the instance is ready.
   */
  @Override public void addReactInstanceEventListener(ReactInstanceEventListener listener) {}
  @Override public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {}

  /** The surface of a component: an empty root view, as no JavaScript renders into it. */
  public final class Surface implements ReactSurface {
    private final Context surfaceContext;
    private final String moduleName;
    private final ReactRootView view;
    private boolean running;

    Surface(Context surfaceContext, String moduleName) {
      this.surfaceContext = surfaceContext;
      this.moduleName = moduleName;
      this.view = new ReactRootView(surfaceContext);
    }

    /**
     * Always 1 here, while React Native gives each surface its own id.
     */
    @Override public int getSurfaceID() { return 1; }
    @Override public String getModuleName() { return moduleName; }
    @Override public boolean isRunning() { return running; }
    @Override public ViewGroup getView() { return view; }
    @Override public Context getContext() { return surfaceContext; }
    @Override public TaskInterface<Void> prerender() { return Task.forResult(null); }

    @Override
    public TaskInterface<Void> start() {
      calls.add("surface start " + moduleName);
      running = true;
      return StandInReactHost.this.start();
    }

    @Override
    public TaskInterface<Void> stop() {
      calls.add("surface stop " + moduleName);
      running = false;
      return Task.forResult(null);
    }

    @Override public void clear() {}
    @Override public void detach() {}
  }
}
