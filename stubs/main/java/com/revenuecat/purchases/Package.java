// Billing stand-in for RevenueCat's Package: a product on sale and the entitlement it grants for some days.
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.StoreProduct;

public class Package {
    private final String identifier;
    private final StoreProduct product;
    final String entitlement;
    final int days;

    Package(String identifier, StoreProduct product, String entitlement, int days) {
        this.identifier = identifier;
        this.product = product;
        this.entitlement = entitlement;
        this.days = days;
    }

    public String getIdentifier() {
        return identifier;
    }

    public StoreProduct getProduct() {
        return product;
    }
}
