/*
 * Bundles a receiver, a task object and a kind code into one callable whose a() picks an action by
 * kind. Kind 0 hands a WechatModule and its task to WechatModule.runPayRemove and returns that
 * result. Kind 1 passes the task as a Canvas to a static method on the receiver's class. Any other
 * kind forwards three fields of the receiver's close listener, plus the task, to
 * ReactModalHostManager.b.
 */
package app.wechat.bridge;

import android.graphics.Canvas;

import com.facebook.react.views.modal.ReactModalHostManager;
import com.syvetix.wechat.WechatModule;

public final class DeferredAction implements w4.a_2 {
    public final int kind;
    public final Object receiver;
    public final Object task;

    public DeferredAction(Object receiver, int kind, Object task) {
        this.kind = kind;
        this.receiver = receiver;
        this.task = task;
    }

    @Override
    public final Object a() {
        int kind = this.kind;
        Object task = this.task;
        Object receiver = this.receiver;
        switch (kind) {
            case 0:
                return WechatModule.runPayRemove((WechatModule) receiver, (A3.e_2) task);
            case 1:
                v3.k_2.c((v3.k_2) receiver, (Canvas) task);
                return i4.i_2.a;
            default:
                x3.g dialog = (x3.g) receiver;
                androidx.activity.l_2 backCallback = (androidx.activity.l_2) task;
                // The receiver's d field must be set; when it is null, this path throws
                // IllegalStateException instead of reaching ReactModalHostManager.
                x3.e_2 closeListener = dialog.d;
                if (closeListener != null) {
                    x3.a_2 requestClose = (x3.a_2) closeListener;
                    ReactModalHostManager.b(requestClose.a, requestClose.b, requestClose.c, backCallback);
                    return i4.i_2.a;
                }
                throw new IllegalStateException("onRequestClose callback must be set if back key is expected to close the modal");
        }
    }
}
