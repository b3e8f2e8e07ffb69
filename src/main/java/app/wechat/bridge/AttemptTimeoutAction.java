/*
 * Ends a payment attempt as "unknown" when its scheduled timeout fires, but only if that same
 * attempt is still the session's current one. PaymentSession.start creates this action with kind 1
 * and hands it to the scheduler with a 90-second delay.
 */
package app.wechat.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AttemptTimeoutAction implements Function0<Unit> {
    public final int kind;
    public final PaymentSession session;
    public final PaymentAttempt attempt;

    public AttemptTimeoutAction(PaymentSession paymentSession, PaymentAttempt paymentAttempt, int kind) {
        this.kind = kind;
        this.session = paymentSession;
        this.attempt = paymentAttempt;
    }

    @Override
    public final Unit invoke() {
        switch (this.kind) {
            case 0:
                // This is an identity check: once the attempt has finished or a newer one has
                // started, a late timeout does nothing.
                if (this.session.current == this.attempt) {
                    this.session.finish("unknown");
                }
                return Unit.INSTANCE;
            default:
                if (this.session.current == this.attempt) {
                    this.session.finish("unknown");
                }
                return Unit.INSTANCE;
        }
    }
}
