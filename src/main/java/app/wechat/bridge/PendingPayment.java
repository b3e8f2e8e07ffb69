/*
 * Waits for the outcome of one outgoing WeChat request and reports it once through callback. That
 * happens either when complete is called or after a two-minute timeout, which reports
 * CHANNEL_SEND_FAILED with success false.
 */
package app.wechat.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class PendingPayment {
    public final Context context;
    public final Function2<String, Boolean, Unit> callback;
    public final Handler handler;
    public PreparedRequest prepared;
    public Runnable timeoutTask;
    public boolean open = true;

    public PendingPayment(Context context, PreparedRequest preparedRequest, Function2<String, Boolean, Unit> promiseFunction) {
        this.context = context;
        this.prepared = preparedRequest;
        this.callback = promiseFunction;
        this.handler = new Handler(Looper.getMainLooper());
        this.timeoutTask = () -> complete("CHANNEL_SEND_FAILED", false);
        // The constructor must run on the main thread; otherwise this throws before the timeout is
        // posted.
        if (!Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
            throw new IllegalStateException("Check failed.");
        }
        // Stops waiting for a result after two minutes.
        this.handler.postDelayed(this.timeoutTask, 120000L);
    }

    /**
     * Only the first call has effect: open starts true here and is cleared before any cleanup or
     * callback.
     */
    public void complete(String result, boolean success) {
        if (!this.open) {
            return;
        }
        this.open = false;
        // Removing the timeout keeps it from firing later. cleanup runs before the callback, so
        // the file and the URI grant are released before the result is reported.
        this.handler.removeCallbacks(this.timeoutTask);
        this.prepared.cleanup(this.context);
        this.callback.invoke(result, success);
    }
}
