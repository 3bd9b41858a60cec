// Billing stand-in for RevenueCat's PurchasesError: the reason a billing call failed.
package com.revenuecat.purchases;

public class PurchasesError {
    private final String message;

    public PurchasesError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "PurchasesError(" + message + ")";
    }
}
