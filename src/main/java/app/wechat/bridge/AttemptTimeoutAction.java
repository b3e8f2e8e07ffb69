package app.wechat.bridge;

public final class AttemptTimeoutAction implements w4.a_2 {
    public final int kind;
    public final PaymentSession session;
    public final PaymentAttempt attempt;

    public AttemptTimeoutAction(PaymentSession paymentSession, PaymentAttempt paymentAttempt, int kind) {
        this.kind = kind;
        this.session = paymentSession;
        this.attempt = paymentAttempt;
    }

    @Override
    public final Object a() {
        // Both kinds finish with "unknown" only while this attempt is still current, so a late
        // timeout cannot end a newer attempt.
        switch (this.kind) {
            case 0:
                if (this.session.current == this.attempt) {
                    this.session.finish("unknown");
                }
                return i4.i_2.a;
            default:
                if (this.session.current == this.attempt) {
                    this.session.finish("unknown");
                }
                return i4.i_2.a;
        }
    }
}
