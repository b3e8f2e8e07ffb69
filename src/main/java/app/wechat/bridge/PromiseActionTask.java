/*
 * Runs a promise-based WechatModule call as a Runnable, chosen by kind: 0 gets status, 1
 * authenticates, and any other value reads the configuration. The promise is passed on to the
 * module method.
 */
package app.wechat.bridge;

import com.facebook.react.bridge.Promise;
import com.syvetix.wechat.WechatModule;

public final class PromiseActionTask implements Runnable {
    public final int kind;
    public final WechatModule module;
    public final Promise promise;

    /**
     * This constructor always uses kind 0, the status query.
     */
    public PromiseActionTask(Promise promise, WechatModule wechatModule) {
        this.kind = 0;
        this.promise = promise;
        this.module = wechatModule;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                WechatModule.runGetStatus(this.promise, this.module);
                return;
            case 1:
                WechatModule.runAuth(this.promise, this.module);
                return;
            default:
                WechatModule.runGetConfiguration(this.promise, this.module);
                return;
        }
    }

    public PromiseActionTask(WechatModule wechatModule, Promise promise, int kind) {
        this.kind = kind;
        this.module = wechatModule;
        this.promise = promise;
    }
}
