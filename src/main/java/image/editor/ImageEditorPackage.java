/*
 * Registers one group of React Native native pieces chosen by index: indexes 0 to 3 each map to
 * one module, and any other value maps to SafeAreaContextModule. getModule builds that module only
 * when the requested name matches it, and getReactModuleInfoProvider describes the same module.
 * createViewManagers adds the two safe-area view managers only for index 4.
 */
package image.editor;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.facebook.react.uimanager.ViewManager;
import com.reactnativecommunity.imageeditor.ImageEditorModule;
import com.syvetix.alipay.AlipayModule;
import com.syvetix.phone.PhoneAuthModule;
import com.syvetix.wechat.WechatModule;
import com.th3rdwave.safeareacontext.SafeAreaContextModule;
import com.th3rdwave.safeareacontext.SafeAreaProviderManager;
import com.th3rdwave.safeareacontext.SafeAreaViewManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class ImageEditorPackage extends BaseReactPackage {
    /**
     * Fixed at construction; all three overrides switch on it, so they must agree on the same
     * index layout.
     */
    public final int index;

    public ImageEditorPackage(final int index) {
        this.index = index;
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        // Only index 4 returns the safe-area managers; every other index, including 5 and above,
        // uses the base class's list.
        switch (index) {
            case 4: {
                return Arrays.asList(new ViewManager[]{new SafeAreaProviderManager(), new SafeAreaViewManager()});
            }
            default: {
                return super.createViewManagers(reactContext);
            }
        }
    }

    @Override
    public final NativeModule getModule(final String name, final ReactApplicationContext reactApplicationContext) {
        // Returns null for any name other than the one module tied to this index, so a package
        // with index 1 answers only "NativeAlipay".
        switch (index) {
            case 0: {
                if (!name.equals("RNCImageEditor")) {
                    return null;
                }
                return new ImageEditorModule(reactApplicationContext);
            }
            case 1: {
                if (!name.equals("NativeAlipay")) {
                    return null;
                }
                return new AlipayModule(reactApplicationContext);
            }
            case 2: {
                if (!name.equals("NativePhoneAuth")) {
                    return null;
                }
                return new PhoneAuthModule(reactApplicationContext);
            }
            case 3: {
                if (!name.equals("NativeWechat")) {
                    return null;
                }
                return new WechatModule(reactApplicationContext);
            }
            default: {
                if (!name.equals("RNCSafeAreaContext")) {
                    return null;
                }
                return new SafeAreaContextModule(reactApplicationContext);
            }
        }
    }

    @Override
    public final ReactModuleInfoProvider getReactModuleInfoProvider() {
        // Indexes 0 to 3 map to provider entries 0, 3, 4 and 5, which list the same names
        // getModule accepts for those indexes.
        switch (index) {
            case 0: {
                return new ImageEditorModuleInfoProvider(0);
            }
            case 1: {
                return new ImageEditorModuleInfoProvider(3);
            }
            case 2: {
                return new ImageEditorModuleInfoProvider(4);
            }
            case 3: {
                return new ImageEditorModuleInfoProvider(5);
            }
            default: {
                // Info is read from the ReactModule annotation. Without it the map is empty
                // and the module is not listed.
                final HashMap<String, ReactModuleInfo> hashMap = new HashMap<>();
                final Class<?> moduleClass = SafeAreaContextModule.class;
                ReactModule annotation = moduleClass.getAnnotation(ReactModule.class);
                if (annotation != null) {
                    final String name = annotation.name();
                    final String className = moduleClass.getName();
                    final boolean needsEagerInit = annotation.needsEagerInit();
                    // Unlike the fixed entries, the name and eager-init flag come from the
                    // annotation and the class name is the real module class; the third flag is
                    // true, as for provider index 0.
                    ReactModuleInfo reactModuleInfo = new ReactModuleInfo(name, className, true, needsEagerInit, false, true);
                    hashMap.put(name, reactModuleInfo);
                }
                // The lambda captures this map, so every call on the returned provider sees the
                // same instance, filled once per getReactModuleInfoProvider call.
                return () -> hashMap;
            }
        }
    }
}
