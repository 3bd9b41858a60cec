// Billing stand-in for RevenueCat's StoreTransaction: the product a completed purchase was for.
package com.revenuecat.purchases.models;

public class StoreTransaction {
    private final String productId;

    public StoreTransaction(String productId) {
        this.productId = productId;
    }
}
