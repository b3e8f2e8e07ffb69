/*
 * Binds a module and a promise so that WechatModule.runSendResult can serve as a (String, Boolean)
 * result callback, the shape PendingPayment calls.
 */
package app.wechat.bridge;

import com.facebook.react.bridge.Promise;
import com.syvetix.wechat.WechatModule;

import kotlin.jvm.functions.Function2;

public final class PromiseFunction implements Function2 {
    public final WechatModule module;
    public final Promise promise;

    public PromiseFunction(Promise promise, WechatModule module) {
        this.module = module;
        this.promise = promise;
    }

    @Override
    public final Object invoke(Object result, Object flag) {
        // A non-String result, or a flag that is null or not a Boolean, fails on the cast or the
        // unboxing.
        return WechatModule.runSendResult(this.module, this.promise, (String) result, ((Boolean) flag).booleanValue());
    }
}
