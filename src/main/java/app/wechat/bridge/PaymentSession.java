package app.wechat.bridge;

import F4.p_2;

import f3.q_2;
import w4.a_2;

import java.util.LinkedHashSet;

public final class PaymentSession {
    public PaymentAttempt current;
    public a_2 finishAction;
    public boolean finished;
    public final p_2 scheduler;
    public final LinkedHashSet completedIds = new LinkedHashSet();
    public a_2 timeoutHandle;

    public PaymentSession(p_2 scheduler) {
        this.scheduler = scheduler;
    }

    public final void finish(String result) {
        PaymentAttempt paymentAttempt = this.current;
        // A finish before start or a second finish does nothing; current is cleared first, so
        // reentrant calls also return.
        if (paymentAttempt == null) {
            return;
        }
        this.current = null;
        Object timeout = this.timeoutHandle;
        if (timeout != null) {
            ((a_2) timeout).a();
        }
        this.timeoutHandle = null;
        Object action = this.finishAction;
        if (action != null) {
            ((a_2) action).a();
        }
        this.finishAction = null;
        this.finished = false;
        // The id is recorded before the callback runs; a repeated prepayId counts once because the
        // set ignores duplicates.
        this.completedIds.add(paymentAttempt.prepayId);
        paymentAttempt.complete.e(result);
    }

    public final void start(String prepayId, String nonce, q_2 complete) {
        if (this.current != null) {
            throw new IllegalStateException("DEVICE_BUSY");
        }
        // After 100 distinct finished ids every later start fails, and this class never removes
        // ids from the set.
        if (this.completedIds.size() >= 100) {
            throw new IllegalStateException("PAYMENT_RESULT_UNKNOWN");
        }
        PaymentAttempt paymentAttempt = new PaymentAttempt(prepayId, nonce, complete);
        this.current = paymentAttempt;
        this.finished = false;
        // Ends the attempt as "unknown" when no result arrives within 90 seconds.
        this.timeoutHandle = (a_2) this.scheduler.j(90000L, new AttemptTimeoutAction(this, paymentAttempt, 1));
    }
}
