/*
 * Hands an incoming intent to the WeChat SDK of the module held in WechatModule.current, with that
 * module as the event handler. Nothing happens when no module is held or its api is null, and
 * exceptions from the SDK are dropped.
 */
package app.wechat.bridge;

import android.content.Intent;

import com.syvetix.wechat.WechatModule;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.ref.WeakReference;

public final class WechatIntentDispatcher {
    public static void dispatchIntent(Intent intent) {
        WechatModule module;
        WeakReference<WechatModule> reference = WechatModule.current;
        if (reference == null || (module = reference.get()) == null) {
            return;
        }
        try {
            IWXAPI iwxapi = module.api;
            if (iwxapi != null) {
                iwxapi.handleIntent(intent, module);
            }
        } catch (Exception e) {
        }
    }
}
