// Billing stand-in for RevenueCat's CustomerInfo: the account's user id and entitlements.
package com.revenuecat.purchases;

public class CustomerInfo {
    private final String originalAppUserId;
    private final EntitlementInfos entitlements;

    CustomerInfo(String originalAppUserId, EntitlementInfos entitlements) {
        this.originalAppUserId = originalAppUserId;
        this.entitlements = entitlements;
    }

    public String getOriginalAppUserId() {
        return originalAppUserId;
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }
}
