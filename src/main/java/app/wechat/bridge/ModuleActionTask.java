/*
 * Runs one WechatModule lifecycle step, chosen by kind, as a Runnable so it can be posted to a
 * thread or handler. Kind 0 is host destroy, 1 is host resume, 2 is host pause and 3 is
 * invalidate; any other value runs cancel.
 */
package app.wechat.bridge;

import com.syvetix.wechat.WechatModule;

public final class ModuleActionTask implements Runnable {
    public final int kind;
    public final WechatModule module;

    public ModuleActionTask(WechatModule wechatModule, int kind) {
        this.kind = kind;
        this.module = wechatModule;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                WechatModule.runHostDestroy(this.module);
                return;
            case 1:
                WechatModule.runHostResume(this.module);
                return;
            case 2:
                WechatModule.runHostPause(this.module);
                return;
            case 3:
                WechatModule.runInvalidate(this.module);
                return;
            default:
                WechatModule.runCancel(this.module);
                return;
        }
    }
}
