// Billing stand-in for RevenueCat's EntitlementInfos: the account's entitlements by identifier.
package com.revenuecat.purchases;

import java.util.Map;

public class EntitlementInfos {
    private final Map<String, EntitlementInfo> all;

    EntitlementInfos(Map<String, EntitlementInfo> all) {
        this.all = all;
    }

    public EntitlementInfo get(String identifier) {
        return all.get(identifier);
    }

    public Map<String, EntitlementInfo> getAll() {
        return all;
    }
}
