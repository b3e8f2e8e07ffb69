/*
 * Posts a WechatModule call that takes a string input and a promise. Kind 0 pays with the value,
 * and any other kind sends it.
 */
package app.wechat.bridge;

import com.facebook.react.bridge.Promise;
import com.syvetix.wechat.WechatModule;

public final class StringActionTask implements Runnable {
    public final int kind;
    public final WechatModule module;
    /**
     * The raw string argument, forwarded unchanged to runPay or runSend.
     */
    public final String value;
    public final Promise promise;

    public StringActionTask(WechatModule wechatModule, String value, Promise promise, int kind) {
        this.kind = kind;
        this.module = wechatModule;
        this.value = value;
        this.promise = promise;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                WechatModule.runPay(this.module, this.value, this.promise);
                return;
            default:
                WechatModule.runSend(this.module, this.value, this.promise);
                return;
        }
    }
}
