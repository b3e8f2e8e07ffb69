/*
 * Tracks at most one payment at a time. start opens the current PaymentAttempt and schedules a
 * 90-second timeout. finish closes the attempt, invokes the stored handles and passes the result
 * to the attempt's callback once. Finished prepay ids are kept in insertion order.
 */
package app.wechat.bridge;

import java.util.LinkedHashSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class PaymentSession {
    public PaymentAttempt current;
    public Function0<Unit> timer;
    public boolean backgrounded;
    public final Function2<Long, Function0<Unit>, Function0<Unit>> scheduler;
    public final LinkedHashSet<String> completedIds = new LinkedHashSet<>();
    public Function0<Unit> timeoutHandle;

    public PaymentSession(Function2<Long, Function0<Unit>, Function0<Unit>> scheduler) {
        this.scheduler = scheduler;
    }

    public final void finish(String result) {
        PaymentAttempt paymentAttempt = this.current;
        if (paymentAttempt == null) {
            return;
        }
        // Clearing current first makes any repeat finish return at once, including one made from
        // the callbacks below.
        this.current = null;
        if (this.timeoutHandle != null) {
            this.timeoutHandle.invoke();
        }
        this.timeoutHandle = null;
        if (this.timer != null) {
            this.timer.invoke();
        }
        this.timer = null;
        this.backgrounded = false;
        this.completedIds.add(paymentAttempt.prepayId);
        paymentAttempt.complete.invoke(result);
    }

    public final void start(String prepayId, String nonce, Function1<String, Unit> complete) {
        if (this.current != null) {
            throw new IllegalStateException("DEVICE_BUSY");
        }
        // Only the 100 most recent finished ids are kept: the oldest goes before a new attempt.
        if (this.completedIds.size() >= 100) {
            // LinkedHashSet iterates in insertion order, so this removes the oldest id. At 100
            // entries the set drops to 99, and the next finish brings it back to 100.
            this.completedIds.remove(this.completedIds.iterator().next());
        }
        PaymentAttempt paymentAttempt = new PaymentAttempt(prepayId, nonce, complete);
        this.current = paymentAttempt;
        this.backgrounded = false;
        // Ends the attempt as "unknown" when no result arrives within 90 seconds.
        this.timeoutHandle = this.scheduler.invoke(90000L, new AttemptTimeoutAction(this, paymentAttempt, 1));
    }
}
