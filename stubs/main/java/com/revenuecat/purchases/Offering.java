// Billing stand-in for RevenueCat's Offering: the packages on sale.
package com.revenuecat.purchases;

import java.util.List;

public class Offering {
    private final List<Package> availablePackages;

    Offering(List<Package> availablePackages) {
        this.availablePackages = availablePackages;
    }

    public List<Package> getAvailablePackages() {
        return availablePackages;
    }

    // null when no package has this identifier
    public Package getPackage(String identifier) {
        for (Package pkg : availablePackages) {
            if (pkg.getIdentifier().equals(identifier)) {
                return pkg;
            }
        }
        return null;
    }
}
