/*
 * Pairs a PendingPayment with the React Native promise that receives its result. Equality uses
 * Objects.equals on both fields. PendingPayment does not override equals, so receipts match only
 * by reference.
 */
package app.wechat.bridge;

import com.facebook.react.bridge.Promise;

import java.util.Objects;

public final class PendingRequest {
    public final PendingPayment receipt;
    public final Promise promise;

    public PendingRequest(PendingPayment pendingPayment, Promise promise) {
        this.receipt = pendingPayment;
        this.promise = promise;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingRequest)) {
            return false;
        }
        PendingRequest pendingRequest = (PendingRequest) other;
        return Objects.equals(this.receipt, pendingRequest.receipt) && Objects.equals(this.promise, pendingRequest.promise);
    }

    @Override
    public final int hashCode() {
        // Unlike equals, this dereferences both fields, so both must be non-null.
        return (this.receipt.hashCode() * 31) + this.promise.hashCode();
    }

    @Override
    public final String toString() {
        return "Pending(receipt=" + this.receipt + ", promise=" + this.promise + ")";
    }
}
