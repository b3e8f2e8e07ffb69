/*
 * Supplies React Native module metadata as a fixed map chosen by index, one entry keyed by the
 * module name. Indexes 0 to 6 each name a specific module, and any other value, negative ones
 * included, yields the RNShare entry. ImageEditorPackage maps its own indexes 0 to 3 to entries 0,
 * 3, 4 and 5 here.
 */
package image.editor;

import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.reactnativecommunity.imageeditor.ImageEditorModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ImageEditorModuleInfoProvider implements ReactModuleInfoProvider {

    public final int index;

    public ImageEditorModuleInfoProvider(int index) {
        this.index = index;
    }

    @Override
    public final Map<String, ReactModuleInfo> getReactModuleInfos() {
        // Only index 0 gives a real class name and sets the third flag; the others reuse the
        // module name as the class name. Index 6 alone sets the fourth flag, the slot
        // ImageEditorPackage fills from needsEagerInit. Cases 0, 3, 4 and 5 return immutable
        // singleton maps, the rest new mutable HashMaps.
        switch (index) {
            case 0: {
                return Collections.singletonMap("RNCImageEditor", new ReactModuleInfo("RNCImageEditor", ImageEditorModule.class.getName(), true, false, false, true));
            }
            case 1: {
                HashMap<String, ReactModuleInfo> hashMap = new HashMap<>();
                hashMap.put("RNCWebViewModule", new ReactModuleInfo("RNCWebViewModule", "RNCWebViewModule", false, false, false, true));
                return hashMap;
            }
            case 2: {
                HashMap<String, ReactModuleInfo> hashMap = new HashMap<>();
                hashMap.put("ImagePicker", new ReactModuleInfo("ImagePicker", "ImagePicker", false, false, false, true));
                return hashMap;
            }
            case 3: {
                return Collections.singletonMap("NativeAlipay", new ReactModuleInfo("NativeAlipay", "NativeAlipay", false, false, false, true));
            }
            case 4: {
                return Collections.singletonMap("NativePhoneAuth", new ReactModuleInfo("NativePhoneAuth", "NativePhoneAuth", false, false, false, true));
            }
            case 5: {
                return Collections.singletonMap("NativeWechat", new ReactModuleInfo("NativeWechat", "NativeWechat", false, false, false, true));
            }
            case 6: {
                HashMap<String, ReactModuleInfo> hashMap = new HashMap<>();
                hashMap.put("RNPermissions", new ReactModuleInfo("RNPermissions", "RNPermissions", false, true, false, true));
                return hashMap;
            }
            default: {
                HashMap<String, ReactModuleInfo> hashMap = new HashMap<>();
                hashMap.put("RNShare", new ReactModuleInfo("RNShare", "RNShare", false, false, false, true));
                return hashMap;
            }
        }
    }
}
