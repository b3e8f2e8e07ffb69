package app.wechat.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class PendingPayment {
    public final Context context;
    public final Object callback;
    public final Object handler;
    public PreparedRequest prepared;
    public Object timeoutTask;
    public boolean done = true;

    public PendingPayment(Context context, PreparedRequest preparedRequest, Function2<String, Boolean, Unit> promiseFunction) {
        this.context = context;
        this.prepared = preparedRequest;
        this.callback = promiseFunction;
        this.handler = new Handler(Looper.getMainLooper());
        this.timeoutTask = (Runnable) () -> complete("CHANNEL_SEND_FAILED", false);
        // This constructor must run on the main thread; the check runs before the timeout is
        // posted.
        if (!Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
            throw new IllegalStateException("Check failed.");
        }
        // Stops waiting for a result after two minutes.
        ((Handler) this.handler).postDelayed((Runnable) this.timeoutTask, 120000L);
    }

    /**
     * Only the first call has effect: done starts true here and is cleared before any cleanup or
     * callback.
     */
    public void complete(String result, boolean success) {
        if (!this.done) {
            return;
        }
        this.done = false;
        ((Handler) this.handler).removeCallbacks((Runnable) this.timeoutTask);
        ((PreparedRequest) this.prepared).cleanup(this.context);
        ((Function2) this.callback).invoke(result, Boolean.valueOf(success));
    }
}
