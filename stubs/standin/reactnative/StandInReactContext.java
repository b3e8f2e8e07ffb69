/*
 * Plain stand-in for React Native's bridgeless React context (its instance is native code). It
 * creates each module on first use from the app's packages, as the TurboModule manager does
 * (a BaseReactPackage by the names of its module infos, any other package by createNativeModules),
 * answers getNativeModule by class and by name, and records the events that modules emit through
 * RCTDeviceEventEmitter in `events`, as [name, data] pairs, in place of JavaScript.
 */
package standin.reactnative;

import android.content.Context;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike React Native's bridgeless context, which passes calls to JavaScript and a native
 * instance, this one keeps everything in Java.
 */
public class StandInReactContext extends ReactApplicationContext {
  public final List<Object[]> events = new ArrayList<>();
  private final List<ReactPackage> packages;
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private Map<String, NativeModule> legacyModules;
  private boolean destroyed;

  public StandInReactContext(Context context, List<ReactPackage> packages) {
    super(context.getApplicationContext());
    this.packages = packages;
  }

  /** The module names that the packages register, in package order. */
  public List<String> getModuleNames() {
    List<String> names = new ArrayList<>();
    for (ReactPackage reactPackage : packages) {
      if (reactPackage instanceof BaseReactPackage) {
        for (ReactModuleInfo info : ((BaseReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().values()) {
          names.add(info.name());
        }
      }
    }
    names.addAll(legacyModules().keySet());
    return names;
  }

  /** The modules of packages other than BaseReactPackage, made once, as React Native does. */
  private Map<String, NativeModule> legacyModules() {
    if (legacyModules == null) {
      legacyModules = new LinkedHashMap<>();
      for (ReactPackage reactPackage : packages) {
        if (reactPackage instanceof BaseReactPackage) continue;
        for (NativeModule module : reactPackage.createNativeModules(this)) {
          legacyModules.put(module.getName(), module);
        }
      }
    }
    return legacyModules;
  }

  @Override
  public NativeModule getNativeModule(String moduleName) {
    NativeModule module = modules.get(moduleName);
    if (module != null || destroyed) return module;
    for (ReactPackage reactPackage : packages) {
      if (module == null && reactPackage instanceof BaseReactPackage) {
        module = reactPackage.getModule(moduleName, this);
      }
    }
    if (module == null) module = legacyModules().get(moduleName);
    if (module != null) {
      modules.put(moduleName, module);
      module.initialize();
    }
    return module;
  }

  @Override
  public Collection<NativeModule> getNativeModules() {
    for (String name : getModuleNames()) getNativeModule(name);
    return new ArrayList<>(modules.values());
  }

  @Override
  public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
    for (NativeModule module : getNativeModules()) {
      if (moduleInterface.isInstance(module)) return moduleInterface.cast(module);
    }
    return null;
  }

  @Override
  public <T extends NativeModule> boolean hasNativeModule(Class<T> moduleInterface) {
    return getNativeModule(moduleInterface) != null;
  }

  @Override
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
          // Each call on a JavaScript module is only recorded here as its argument array, e.g.
          // [name, data] for an emit, where React Native would deliver it to JavaScript.
          events.add(args);
          return null;
        }));
  }

  @Override public CatalystInstance getCatalystInstance() { return null; }
  @Override public boolean hasActiveCatalystInstance() { return !destroyed; }
  @Override public boolean hasActiveReactInstance() { return !destroyed; }
  @Override public boolean hasCatalystInstance() { return false; }
  @Override public boolean hasReactInstance() { return !destroyed; }

  @Override
  public void destroy() {
    destroyed = true;
    for (NativeModule module : modules.values()) module.invalidate();
    modules.clear();
  }

  @Override
  public void handleException(Exception e) {
    throw new RuntimeException(e);
  }

  @Override public boolean isBridgeless() { return true; }
  /**
   * This getter and the next three give null here, where React Native's bridgeless context gives
   * the running instance's JavaScript context holder, call invoker holder, Fabric UIManager and
   * bundle URL.
   */
  @Override public JavaScriptContextHolder getJavaScriptContextHolder() { return null; }
  @Override public CallInvokerHolder getJSCallInvokerHolder() { return null; }
  @Override public UIManager getFabricUIManager() { return null; }
  @Override public String getSourceURL() { return null; }
  @Override public void registerSegment(int segmentId, String path, Callback callback) {}
}
