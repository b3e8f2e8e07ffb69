package app.wechat.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syvetix.MainActivity;

import java.util.Objects;

public class PendingPayment {
    public final Context context;
    public final Object callback;
    public final Object handler;
    public Object prepared;
    public Object timeoutTask;
    public boolean done = true;

    public PendingPayment(MainActivity activity, i2.i_2 handler) {
        done = A2.d_2.c();
        this.context = activity;
        this.callback = new a4.f_2();
        this.handler = handler;
    }
    public PendingPayment(Context context, PreparedRequest preparedRequest, PromiseFunction promiseFunction) {
        this.context = context;
        this.prepared = preparedRequest;
        this.callback = promiseFunction;
        this.handler = new Handler(Looper.getMainLooper());
        this.timeoutTask = new A3.e_2(22, this);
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
        ((PromiseFunction) this.callback).invoke(result, Boolean.valueOf(success));
    }
}
