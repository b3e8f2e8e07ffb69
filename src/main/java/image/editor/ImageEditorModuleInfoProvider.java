package image.editor;

import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.reactnativecommunity.imageeditor.ImageEditorModule;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Returns a one-entry module info map chosen by index. Each key equals the module name inside its
 * ReactModuleInfo.
 */
public final class ImageEditorModuleInfoProvider implements ReactModuleInfoProvider {

    public final int index;

    public ImageEditorModuleInfoProvider(int index) {
        this.index = index;
    }

    @Override
    public final Map getReactModuleInfos() {
        switch (index) {
            case 0: {
                // Only this entry registers the full class name; the others register the module
                // name as the class name.
                Pair entry = new Pair("RNCImageEditor", new ReactModuleInfo("RNCImageEditor", ImageEditorModule.class.getName(), true, false, false, true));
                return MapsKt.mapOf(entry);
            }
            case 1: {
                HashMap hashMap = new HashMap();
                hashMap.put("RNCWebViewModule", new ReactModuleInfo("RNCWebViewModule", "RNCWebViewModule", false, false, false, true));
                return hashMap;
            }
            case 2: {
                HashMap hashMap = new HashMap();
                hashMap.put("ImagePicker", new ReactModuleInfo("ImagePicker", "ImagePicker", false, false, false, true));
                return hashMap;
            }
            case 3: {
                Pair entry = new Pair("NativeAlipay", new ReactModuleInfo("NativeAlipay", "NativeAlipay", false, false, false, true));
                return MapsKt.mapOf(entry);
            }
            case 4: {
                Pair entry = new Pair("NativePhoneAuth", new ReactModuleInfo("NativePhoneAuth", "NativePhoneAuth", false, false, false, true));
                return MapsKt.mapOf(entry);
            }
            case 5: {
                Pair entry = new Pair("NativeWechat", new ReactModuleInfo("NativeWechat", "NativeWechat", false, false, false, true));
                return MapsKt.mapOf(entry);
            }
            case 6: {
                HashMap hashMap = new HashMap();
                // Unlike the other entries, this one sets the fourth flag to true.
                hashMap.put("RNPermissions", new ReactModuleInfo("RNPermissions", "RNPermissions", false, true, false, true));
                return hashMap;
            }
            // Every index outside 0 to 6 yields the RNShare entry.
            default: {
                HashMap hashMap = new HashMap();
                hashMap.put("RNShare", new ReactModuleInfo("RNShare", "RNShare", false, false, false, true));
                return hashMap;
            }
        }
    }
}
