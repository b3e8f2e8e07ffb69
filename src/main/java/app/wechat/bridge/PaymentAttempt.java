/*
 * Holds one payment attempt: the prepay id, the nonce and the callback that receives its final
 * result string. Equality and hashing cover all three fields, but PaymentSession and
 * AttemptTimeoutAction compare attempts by reference.
 */
package app.wechat.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PaymentAttempt {
    public final Function1<String, Unit> complete;
    public final String nonce;
    public final String prepayId;

    public PaymentAttempt(String prepayId, String nonce, Function1<String, Unit> complete) {
        this.prepayId = prepayId;
        this.nonce = nonce;
        this.complete = complete;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PaymentAttempt)) {
            return false;
        }
        PaymentAttempt paymentAttempt = (PaymentAttempt) other;
        return this.prepayId.equals(paymentAttempt.prepayId) && this.nonce.equals(paymentAttempt.nonce) && this.complete.equals(paymentAttempt.complete);
    }

    @Override
    public final int hashCode() {
        // With field hashes p, n and c for prepayId, nonce and complete, this yields (p*31 + n)*31
        // + c, and int overflow wraps silently.
        return this.complete.hashCode() + ((this.nonce.hashCode() + (this.prepayId.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Attempt(prepayId=" + this.prepayId + ", nonce=" + this.nonce + ", complete=" + this.complete + ")";
    }
}
